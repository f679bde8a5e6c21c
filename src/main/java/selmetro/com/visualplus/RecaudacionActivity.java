/*
 * Records a customer collection receipt: a cash amount plus any number of added payment rows of
 * five kinds, applied against a list of outstanding instalments. onCreate takes the instalment
 * list from the intent for a new receipt (key 0), or reloads a saved receipt's rows from the
 * recaudacion and recaudaciondet tables through cargarRec. validar recomputes the totals whenever
 * a value field loses focus. The save dialog's answer returns through callBack into grabar, which
 * rewrites the receipt under a fresh key and spreads the total over the instalments in insertFact.
 * A long press on save builds a JSON body and transmits it; the network result also returns
 * through callBack, which stores the sync state and prints.
 */
package selmetro.com.visualplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * Receipt screen; it is set as the item-selection listener of every bank spinner, but both of
 * those callbacks do nothing.
 */
public class RecaudacionActivity extends ActivityTask implements AdapterView.OnItemSelectedListener {
    /**
     * Indexes 0 to 4 of these arrays are the row type stored in each row's hidden type field.
     * trcata gives the catalog code for the bank spinner, which only types 1 to 4 build.
     */
    static final String[] trtype = {"RET","CH","DEP","TR","TC"};
    static final String[] trcata = {"25","10","75","75","50"};
    // idtipopago for each payment row type (RET, CH, DEP, TR, TC)
    static final int[] tracct = {10, 1, 16, 4, 2};

    Activity activity;

    private HelperDB db;
    private HelperXML xml;

    private HelperHtmlTask Task = null;

    private String queryUpdate;
    private String cobroBody;

    /**
     * totalRec is cash plus every row value as of the last validar. totalFact and totalCxc both
     * hold the rounded sum of the instalment balances in listFact.
     */
    private Double totalRec,totalFact;
    private Double totalCxc = totalFact = 0.0;
    private boolean ledit = true;
    private boolean lnew = false;
    private boolean sync = false;
    /**
     * n_tr counts the payment rows in cont_rec and is also the highest tag suffix, because rows
     * are only added and removed at the end. nrecibo is the receipt number, 0 until one is loaded
     * or drawn from the sequence.
     */
    int n_tr, nrecibo = 0;

    /**
     * Key shared by the receipt's rows in recaudacion and recaudaciondet. 0 means a new receipt,
     * and grabar replaces the key on every save.
     */
    private long llave;

    /**
     * Each entry is reference|balance|idcuota|cuota|idinvoice. cargarListFact reads the first two
     * fields and insertFact reads all five.
     */
    String[] listFact;
    ArrayList<String> listCxcFact = new ArrayList<String>();

    FragmentManager fm;
    TextView mNro_rec,mSaldo;
    EditText mEfectivo,mNota,mEditText;
    TextView mTotalRecAll,mTotalRec;
    /**
     * Holds the inflated payment rows; every tag lookup in validar, grabar and tr_remove searches
     * inside it.
     */
    static ViewGroup cont_rec;
    String tiempo_ini,idcustomer;
    Activity parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recaudacion);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        db = new HelperDB(this);
        xml = new HelperXML(this);
        activity = this;

        // The stock update query is stored with a _where_ placeholder; removing it runs the update
        // without a filter before the screen loads.
        queryUpdate = xml.getValue("update_stock");
        db.sqlexec(queryUpdate.replace("_where_",""));

        mFormView = findViewById(R.id.activity_recaudacion);
        mProgressView = findViewById(R.id.task_progress);

        mEfectivo = findViewById(R.id.efectivo);
        mNota = findViewById(R.id.nota);
        mTotalRec = findViewById(R.id.totalRec);
        mTotalRecAll = findViewById(R.id.totalRecAll);
        cont_rec = findViewById(R.id.cont_rec);
        mSaldo = findViewById(R.id.SaldoRec);
        mNro_rec = findViewById(R.id.nro_rec);
        tiempo_ini = Tools.getFechaHora();
        idcustomer = ClassCustomer.get(M.d_id[0]);
        App.regulador = 0;
        parent = getParent();
        fm = getFragmentManager();

        FloatingActionButton fabSave = findViewById(R.id.fabSave);
        fabSave.setLongClickable(true);
        // A long press starts transmission of the saved receipt, while a normal click saves, or
        // prints once the receipt is synced.
        fabSave.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                enviar();
                return true;
            }
        });

        final ActivityTask activity = this;
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location is requested here; grabar later reads Tools.longitude and
                // Tools.latitude for every row it inserts. The dialog's answer comes back through
                // callBack with the tag grabar.
                Tools.getLocation(activity);
                if(!sync)
                    Tools.DialogConfirm(activity,"Registrar recaudación?","Grabar?","grabar");
                else
                    print();
            }
        });

        // Both extras arrive as strings and are parsed here. Any sync value above 0 makes the
        // screen read-only: fields disabled, delete hidden, save turned into print.
        llave = Long.valueOf(getIntent().getExtras().getString("llave"));
        sync = Integer.valueOf(getIntent().getExtras().getString("sync")) > 0;

        if(sync) {
            mEfectivo.setEnabled(false);
            mNota.setEnabled(false);
        }

        FloatingActionButton fabDelete = findViewById(R.id.fabDelete);
        fabDelete.setVisibility(sync ? View.INVISIBLE : View.VISIBLE);

        TextView viewKey = findViewById(R.id.llave);
        viewKey.setText(String.valueOf(llave));

        lnew = false;
        ledit = true;
        // A new receipt gets its instalment list from the listcxc extra; a saved one rebuilds it
        // from its detail rows joined to cxc.
        if(llave==0) {
            listFact = Tools.str2ArrayString(getIntent().getExtras().getString("listcxc"));
        }
        else {
            String query = "select r.referencia, d.idinvoice, r.total as monto, "+
                    "r.saldo, d.cuota, d.idcuota from recaudaciondet as d inner join "+
                    "cxc as r on d.idcuota=r.idcuota where d.llave="+llave;
            Cursor c = db.getCursor(query);
            listCxcFact.clear();
            if(c.getCount()>0) {
                c.moveToFirst();
                // The loop relies on db.get reading the row that c points at, so each detail row
                // becomes one pipe-joined entry in the listFact layout.
                do{
                    listCxcFact.add(db.get("referencia")
                              +"|"+db.get("saldo")
                              +"|"+db.get("idcuota")
                              +"|"+db.get("cuota")
                              +"|"+db.get("idinvoice"));
                }while(c.moveToNext());
            }
            c.close();

            // The list is turned into one string and parsed by the same helper as the listcxc
            // extra, so both paths give listFact the same entry form.
            listFact = Tools.str2ArrayString(listCxcFact.toString());

            mNota.setText(db.getString("select nota from recaudacion where llave="+llave,"nota"));

            // cargarRec recreates the payment rows and returns the first receipt number found. It
            // is shown in the receipt field that callBack later parses before grabar.
            nrecibo = cargarRec();
            mNro_rec.setText(String.valueOf(nrecibo));
        }

        if (sync) fabSave.setImageResource(R.drawable.ic_print_black_24dp);

        // cargarListFact must run before validar, which compares the cash amount with totalFact.
        cargarListFact();
        validar();

        mEfectivo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validar();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reads every payment row saved under llave. The cash row (idtipopago 3) fills the cash field,
     * and each other row with a positive amount is rebuilt with tr_add, reversing tracct to get
     * the row type. For example, a saved idtipopago 16 gives type 2, whose spinner uses catalog
     * trcata[2]; any unlisted idtipopago falls back to type 0. Returns the recibo_nro of the first
     * row, or 0 when nothing is stored.
     */
    public int cargarRec() {
        String query = "select monto, referencia, fechadoc as fecha, "+
                "cuenta_nro as cuenta, idbanco as idsp, recibo_nro as recibo, idtipopago, nota "+
                " from recaudacion where llave="+llave;
        View cobro;
        int lim,tipo,type,recibo=0;
        // Rows are rebuilt from scratch, so the count restarts before tr_add increments it.
        n_tr = 0;
        Cursor c = db.getCursor(query);
        if (c.getCount()>0) {
            c.moveToFirst();
            // Only the first row's note is shown; grabar writes the same note on every row of one
            // receipt.
            mNota.setText(db.get("nota"));
            do {
                db.useCursor(c); // tr_add's focus changes run validar, which moves db to its own query
                tipo = db.geti("idtipopago");
                if(recibo==0) recibo = db.geti("recibo");
                if(tipo==3) {
                    mEfectivo.setText(db.get("monto"));
                }
                else {
                    type = 0;
                    if(tipo==10) type=0;
                    if(tipo==1)  type=1;
                    if(tipo==16) type=2;
                    if(tipo==4)  type=3;
                    if(tipo==2)  type=4;
                    double valor = db.getd("monto");
                    String numero = db.get("referencia");
                    Date fecha = Tools.dateParse(db.get("fecha"));
                    String cuenta = db.get("cuenta");
                    int idsp = db.geti("idsp");
                    if (valor>0) {
                        cobro = tr_add(type);
                        EditText vnumero = cobro.findViewById(R.id.numero);
                        vnumero.setText(numero);
                        EditText vvalor = cobro.findViewById(R.id.valor);
                        vvalor.setText(String.valueOf(valor));
                        EditText vfecha = cobro.findViewById(R.id.fecha);
                        vfecha.setText(Tools.date2string(fecha));
                        if(type>0) {
                            EditText vcuenta = cobro.findViewById(R.id.cuenta);
                            vcuenta.setText(cuenta);
                            Spinner sp = cobro.findViewById(R.id.spinner);
                            // The spinner has no lookup by id, so each entry is selected in turn
                            // until its second pipe field equals the saved bank id. If none
                            // matches, the last entry stays selected.
                            lim = sp.getAdapter().getCount();
                            for(int i=0;i<lim;i++) {
                                sp.setSelection(i);
                                String cad = sp.getSelectedItem().toString();
                                int nid = Tools.string2Integer(cad.split("\\|")[1]);
                                if(nid==idsp) break;
                            }
                            EditText vrecibo = cobro.findViewById(R.id.recibo);
                            // Only rows with a spinner get the receipt number filled in; type 0
                            // rows leave it empty.
                            vrecibo.setText(String.valueOf(recibo));
                        }
                    }
                }
            } while(c.moveToNext());
        }
        c.close();
        return recibo;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    /**
     * Fills the invoice and balance columns from listFact and sets totalFact and totalCxc to the
     * sum of the balances. For example, balances 100 and 50 give 150 for both totals, shown as the
     * heading figure.
     */
    private void cargarListFact() {
        StringBuilder s1 = new StringBuilder();
        StringBuilder s2 = new StringBuilder();
        totalCxc = totalFact = 0.0;

        for(int i=0;i<listFact.length;i++) {
            String set[] = listFact[i].split("\\|");
            s1.append(set[0].trim());
            s1.append("\n");
            double monto = Tools.round2(Double.valueOf(set[1]));
            s2.append(Tools.formatNum2(monto));
            s2.append("\n");
            totalFact += monto;
            totalCxc += monto;
        }

        totalFact = Tools.round2(totalFact);
        totalCxc = Tools.round2(totalCxc);

        TextView fact = findViewById(R.id.factura);
        fact.setText(s1.toString().trim());
        TextView saldo = findViewById(R.id.saldo);
        saldo.setText(s2.toString().trim());
        TextView titulo = findViewById(R.id.titulo);
        setTitle(ClassCustomer.get(M.d_namecust[0]));
        titulo.setText(Tools.formatNum2(totalFact));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void callBack(String... param) {
        super.callBack(param);
        App.regulador = 1;
        if (param.length>0) {
            if(param[0].equals("enviar")) {
                sincronizar();
                return;
            }
            if(param[0].equals("grabar")) {
                // The number is taken from the screen so an existing receipt keeps its number; 0
                // makes grabar draw a new one from the sequence.
                nrecibo = Integer.valueOf(mNro_rec.getText().toString().trim());
                grabar();
            }
            if(param[0].equals("show_add_valor")) {
                String valor = param[1].trim();
                mEditText.setText(valor);
                validar();
            }
            if(param[0].equals("delRec")) {
                // Removes the master and detail rows of this key only, then refreshes the customer
                // state and closes the screen.
                SQLiteDatabase dbw = db.getWritableDatabase();
                dbw.delete("recaudacion", "llave=" + llave, null);
                dbw.delete("recaudaciondet", "llave=" + llave, null);
                App.regulador = 1;
                ClientClass.upEstado(db, xml, idcustomer);
                finish(); // Finaliza esta actividad al instante
            }
        }
        if(param.length>1 && param[1].equals(M.c_HtmlTask)) {
            // 1 marks a successful transmission and 2 a failed one; either way the receipt is then
            // printed and the screen closes.
            int nSync = 1;
            String cWebResult = param[0];
            if(cWebResult.equals("0")) {
                Toast.makeText(this,"Transmisión Satisfactoria.",Toast.LENGTH_SHORT ).show();
            } else {
                HelperHtml.errorHandling(this,cWebResult);
                Tools.toast_show(this,"Favor sincronizar mas tarde");
                nSync = 2;
            }
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sincronizado",nSync);
            cv.put("tiempo_sync",Tools.getFechaHora());
            cv.put("tiempo_fin",Tools.getFechaHora());
            dbw.update("recaudacion", cv, "llave="+String.valueOf(llave), null);
            ClientClass.upEstado(db,xml,idcustomer);

            print();
            // Clearing Task lets sincronizar start another transmission.
            Task = null;
        }
    }

    private void sincronizar() {
        // Only one transmission runs at a time: a running task blocks new ones until callBack
        // clears it.
        if (Task!=null) return;
        if(Tools.isConnected(this)) {
            // cobroBody must already have been built by enviar; the receipt key is sent along with
            // it.
            Task = new HelperHtmlTask(this, "gateway_transmitir", UserClass.get_id(), "3", String.valueOf(llave), cobroBody);
            Task.execute((Void) null);
        } else {
            callBack("-1",M.c_HtmlTask,"enviar");
        }
    }

    public void enviar() {
        String cond = "where llave=" + String.valueOf(llave);
        String master = db.rows2json("recaudacion",cond);
        String detail = db.rows2json("recaudaciondet",cond);
        cobroBody = master + "|" + detail;
        // The size is the character count divided by 1000 in integer arithmetic, so 2,500
        // characters show as 2 KB. The answer comes back through callBack with the tag enviar.
        Tools.DialogConfirm(this,"","Transmitir ("+Math.round(cobroBody.length()/1000) +
               " KB)\nKey: "+llave ,"enviar");
    }

    private void print() {
        // Printing depends on the user's print setting; the key and print type are passed through
        // App fields, and the screen closes whether or not it prints.
        if (UserClass.get_imprimir()) {
            App.llavePrint = String.valueOf(llave);
            App.tipoPrint = "cobro";
            if (!App.llavePrint.equals("")) {
                Intent i = new Intent(this, PrintActivity.class);
                startActivityForResult(i, 3);
            }
        }
        finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

    /**
     * Each add button does nothing for a synced receipt; otherwise it appends a row of the
     * matching type index.
     */
    public void add_ret(View v) {
        if(sync) return;
        tr_add(0);
    }

    public void add_ch(View v) {
        if(sync) return;
        tr_add(1);
    }

    public void add_dep(View v) {
        if(sync) return;
        tr_add(2);
    }

    public void add_tr(View v) {
        if(sync) return;
        tr_add(3);
    }

    public void add_tc(View v) {
        if(sync) return;
        tr_add(4);
    }

    /**
     * Inflates one payment row, using the short layout for type 0 and the detailed one otherwise,
     * and appends it to cont_rec. Each field gets a tag ending in the new n_tr, so the third row's
     * value field is valor_3; validar and grabar find fields by those tags. The hidden type field
     * stores the index that grabar maps through tracct.
     */
    public View tr_add(int type) {
        ++n_tr;
        LayoutInflater inflater = LayoutInflater.from(this);
        View cobro;
        if(type==0)
            cobro = inflater.inflate(R.layout.activity_recaudacion_ret, null, false);
        else
            cobro = inflater.inflate(R.layout.activity_recaudacion_det, null, false);

        cobro.setTag("root_" + n_tr);

        EditText numero = cobro.findViewById(R.id.numero);
        numero.setTag("numero_"+n_tr);

        TextView valor = cobro.findViewById(R.id.valor);
        valor.setTag("valor_"+n_tr);
        // Focus changes on the value field rerun validar so the totals follow every edit.
        valor.requestFocus();
        valor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validar();
            }
        });

        EditText fecha = cobro.findViewById(R.id.fecha);
        fecha.setTag("fecha_"+n_tr);
        // New rows start dated today; cargarRec overwrites the date for saved rows.
        fecha.setText(Tools.now2string());

        EditText recibo = cobro.findViewById(R.id.recibo);
        recibo.setTag("recibo_"+n_tr);

        if(type>0) {
            EditText cuenta = cobro.findViewById(R.id.cuenta);
            cuenta.setTag("cuenta_"+n_tr);

            Spinner sp = cobro.findViewById(R.id.spinner);
            sp.setOnItemSelectedListener(this);
            // Only types 1 to 4 have an account field and bank spinner, filled from catalog
            // trcata[type]. grabar reads those fields only when the type is above 0.
            sp.setAdapter(db.catalogoAdapter(trcata[type],this,16));
            sp.setTag("sp_"+n_tr);
        }

        EditText tipo = cobro.findViewById(R.id.type);
        tipo.setTag("type_"+n_tr);
        tipo.setText(String.valueOf(type));

        int color = R.color.listItem1;
        if(type==1) color = R.color.listItem2;
        if(type==2) color = R.color.listItem3;
        if(type==3) color = R.color.listItem4;
        if(type==4) color = R.color.listItem5;
        if(type==5) color = R.color.listItem6;

        cobro.setBackgroundColor(ContextCompat.getColor(this, color));
        cont_rec.addView(cobro);
        return cobro;
    }

    /**
     * Recomputes totalRec as cash plus every row value: cash 50 with rows 30 and 20 gives 100. It
     * fails only when cash is negative or, while editing, larger than totalFact. The balance shown
     * is totalFact minus everything collected on these instalments across all saved receipts,
     * floored at 0. With totalFact 150 and 180 collected, it shows 0.
     */
    private boolean validar() {
        mEfectivo.setError(null);
        mNota.setError(null);

        Double ef = Tools.round2(Tools.string2Double(mEfectivo.getText().toString()));
        totalRec = 0.0;
        boolean cancel = false;
        View focusView = null;

        if(ef < 0) {
            mEfectivo.setError("Efectivo no puede ser negativo");
            focusView = mEfectivo;
            cancel = true;
        } else
            totalRec += ef;

        for(int i=1;i<=n_tr;i++) {
            EditText vval = cont_rec.findViewWithTag("valor_" + i);
            Double val = Tools.string2Double(vval.getText().toString());
            totalRec += val;
        }

        mTotalRec.setText(Tools.formatNum2(totalRec));

        if(ledit && ef > totalFact) {
          mEfectivo.setError("Efectivo no puede ser mayor al valor total.");
          focusView = mEfectivo;
          cancel = true;
        }

        double d = totalFact - totalRec;

        String query = "select sum(monto) as monto from recaudaciondet where "+
            "idcuota in (select idcuota from recaudaciondet where llave="+llave+")";
        double totalRecAll = Tools.round2(db.getDouble(query,"monto"));
        mTotalRecAll.setText(Tools.formatNum2(totalRecAll));

        double nsaldo = totalFact-totalRecAll;
        if(nsaldo<0) nsaldo = 0.0;

        mSaldo.setText(Tools.formatNum2(nsaldo));
        return !cancel;
    }

    public void delRec(View view) {
        Tools.DialogConfirm(this,"Eliminar este recibo","Precaución","delRec");
    }

    /**
     * Requires a note and a passing validar, then deletes the rows of the current key and writes
     * the receipt again under a fresh key from HelperDB.newKey. One recaudacion row is written per
     * positive amount: the cash row with idtipopago 3 and each payment row with tracct of its
     * type. All of them share the receipt number and note. Zero or empty amounts are skipped, and
     * if nothing positive remains, no detail rows are written.
     */
    private boolean grabar() {
        String nota = mNota.getText().toString().trim();
        if(nota.equals("")) {
            mNota.setError("Debe ingresar una nota");
            return false;
        }

        String num;
        int rec;
        if (!validar()) return false;
        Double val, total = 0.0;
        Date date;
        SQLiteDatabase dbw = db.getWritableDatabase();
        String codretfte = "312";

        dbw.delete("recaudacion", "llave=" + llave, null);
        dbw.delete("recaudaciondet", "llave=" + llave, null);
        String cta = "";
        int isp = 0,tipo;

        llave = HelperDB.newKey(2,UserClass.get_idsalesman());

        num = "";
        rec = nrecibo;
        // cash payment
        tipo = 3;

        val = Tools.string2Double(mEfectivo.getText().toString());

        // A receipt without a number draws the next one from the receipt sequence; it is shown on
        // screen and kept in nrecibo.
        if(rec==0) {
            rec = db.getSeq(HelperDB.TABLE_SEQ_REC,true);
            nrecibo = rec;
            mNro_rec.setText(String.valueOf(rec));
        }

        // Coordinates are read once and shared by every row of this save.
        double nlon = Tools.longitude;
        double nlat = Tools.latitude;
        // The cash row is dated now; payment rows use their own date field.
        date = new Date();

        if(val > 0) {
            insertFp(nlon,nlat,tipo,val,num,rec,nota,date,codretfte,isp,cta);
            total += val;
        }

        for(int i=1;i<=n_tr;i++) {
            EditText vnum = cont_rec.findViewWithTag("numero_"+i);
            EditText vval = cont_rec.findViewWithTag("valor_"+i);
            EditText type = cont_rec.findViewWithTag("type_"+i);
            // The hidden type field holds the index 0 to 4 set by tr_add, which selects the
            // idtipopago from tracct below.
            tipo = Integer.valueOf(type.getText().toString());

            num = vnum.getText().toString();
            val = Tools.string2Double(vval.getText().toString());

            cta = ""; isp = 0;
            if(tipo>0) {
                EditText vcta = cont_rec.findViewWithTag("cuenta_"+i);
                Spinner  visp = cont_rec.findViewWithTag("sp_"+i);
                EditText vrec = cont_rec.findViewWithTag("recibo_"+i);
                cta = vcta.getText().toString();
                String set[] = visp.getSelectedItem().toString().split("\\|");
                isp = Tools.string2Integer(set[1]);
            }

            EditText vdate = cont_rec.findViewWithTag("fecha_"+i);
            date = Tools.dateParse(vdate.getText().toString());

            if(val > 0) {
                insertFp(nlon,nlat,tracct[tipo],val,num,rec,nota,date,codretfte,isp,cta);
                total += val;
            }
        }

        // The summed payment is spread over the instalments by insertFact, which writes the detail
        // rows.
        if(total>0) insertFact(total);

        App.regulador = 1;
        ClientClass.upEstado(db, xml, idcustomer);

        finish();

        return true;
    }

    /**
     * Pays the instalments in listFact order: each gets its full balance while money remains, and
     * the next one gets what is left. For balances 100 and 50 with 120 received, the first is paid
     * 100 with saldo 0 and the second 20 with saldo 30. The remainder is then 0 and the loop
     * stops. Any amount above the sum of balances is not written to any detail row.
     */
    private void insertFact(double totalRec) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase dbw = db.getWritableDatabase();
        double total,monto;
        int op;

        double totalrec = totalRec;

        for(int i=0;i<listFact.length;i++) {
            String set[] = listFact[i].split("\\|");
            total = Double.valueOf(set[1]);
            String idcuota = set[2];
            String cuota = set[3];
            String idinvoice = set[4];

            monto = total;
            op = totalrec - total >= 0 ? 1 : 0;
            if(op==0) monto = totalrec;

            cv.clear();
            cv.put("llave",llave);
            cv.put("idcuota",idcuota);
            cv.put("cuota",cuota);
            cv.put("idinvoice",idinvoice);
            // totalcxc is the total of all listed balances, the same value on every detail row.
            cv.put("totalcxc",totalCxc);
            cv.put("total",total);
            cv.put("monto",monto);
            cv.put("saldo",total-monto);
            dbw.insert("recaudaciondet", null, cv);

            totalrec -= monto;
            if(totalrec<=0) break;
        }
    }

    /**
     * Writes one recaudacion row under the current llave. It adds customer, salesman, warehouse,
     * route, zone and user ids, start and end times and the given coordinates to the payment
     * fields.
     */
    private void insertFp(double nlon,double nlat,
                          int ntipo,double monto,String referencia,int recibo_nro,String nota,
                          Date fechadoc,String codretfte,int idbanco, String cuenta_nro) {
        ContentValues cv = new ContentValues();

        cv.put("llave", llave);

        cv.put("idcustomer",ClassCustomer.get(M.d_id[0]));
        cv.put("idsalesman",UserClass.get_idsalesman());
        cv.put("idbodega",UserClass.get_idbodega());
        cv.put("idruta",ClassCustomer.get(M.d_idruta[0]));
        cv.put("idzona",ClassCustomer.get(M.d_idzona[0]));
        cv.put("iduser",UserClass.get_id());

        cv.put("tiempo_ini",tiempo_ini);
        cv.put("tiempo_fin",Tools.getFechaHora());
        cv.put("longitude",nlon);
        cv.put("latitude",nlat);

        cv.put("idtipopago",ntipo);
        cv.put("monto",monto);
        cv.put("referencia",referencia);
        cv.put("fechadoc",Tools.getDate(fechadoc));
        cv.put("recibo_nro",recibo_nro);
        cv.put("nota",nota);

        cv.put("codretfte",codretfte);
        cv.put("idbanco",idbanco);
        cv.put("cuenta_nro",cuenta_nro);

        SQLiteDatabase dbw = db.getWritableDatabase();
        dbw.insert("recaudacion", null, cv);
    }

    public void tr_remove(View v) {
        if(sync) return;
        if(n_tr>0) {
            // Only the last row can be removed. The post-decrement takes its tag number before
            // n_tr shrinks, so tags stay 1 to n_tr for the loops in validar and grabar.
            int m = n_tr--;
            View view = cont_rec.findViewWithTag("root_"+m);
            cont_rec.removeView(view);
            validar();
        }
    }

    /**
     * validar runs first so the totals are current. The clicked view's tag locates the field
     * inside cont_rec, for example fecha_2, and the picked date is written there as text.
     */
    public void showDatePickerDialog(View v) {
        validar();
        final String tag = v.getTag().toString();
        final EditText et = cont_rec.findViewWithTag(tag);
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                et.setText(Tools.now2string(year, month, day));
            }
        });
        newFragment.show(fm, "datePicker");
    }

    /**
     * Remembers the tapped field so callBack can fill it with the show_add_valor answer. An empty
     * or zero field is first filled with what is still owed, using totalRec from the last validar.
     * For example, totalFact 300 and totalRec 120 give 180, and a negative result gives 0.
     */
    public void click_add_valor(View v) {
        mEditText = (EditText) v;
        Double ef = Tools.round2(Tools.string2Double(mEditText.getText().toString()));
        if(ledit && ef==0) {
            ef = Tools.round2(totalFact - totalRec);
            if(ef<0) ef = 0.0;
            mEditText.setText(String.valueOf(ef));
        }
        validar();
        Tools.show_add_valor(this,"Ingrese "+mEditText.getTag().toString(),
                mEditText.getText().toString(),"show_add_valor");
    }

}
