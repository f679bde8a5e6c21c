/*
 * Shows one customer's account in two tabs, receivables (cxc) and invoices or orders, with rows
 * built from local database cursors read through HelperDB. Ticking receivable quotas adds to a
 * running total shown in the title and to two parallel lists that feed a new payment screen.
 * Confirmation dialogs come back through callBack with a tag that starts a new invoice, a new
 * payment or an upload. Row buttons store the document key and type in App's static fields, and
 * UploadTask reads them on a background thread, posts the rows to the gateway, marks them synced
 * and rebuilds both tabs.
 */
package selmetro.com.visualplus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountActivity extends ActivityTask {
    /**
     * Static, so a value here is shared by every instance of this activity.
     */
    static double mtotalrec;
    TabHost tabHost;
    HelperDB db;
    HelperXML xml;
    private ViewGroup layout_basket;
    private ViewGroup layout_cxc;

    Activity parent;
    private UploadTask Task = null;
    String idcustomer;
    ActivityTask activityTask;
    Double totalSel = 0.0;
    /**
     * Static cursor for getCurrentKey, so it keeps its position across views and across instances
     * of the activity.
     */
    static int illave = 0;
    /**
     * Kept in step with listCxcFact: the quota id at index n matches the row text at the same
     * index in listCxcFact.
     */
    ArrayList<String> listCxc = new ArrayList<String>();
    /**
     * Each entry is "referencia|saldocxc|idcuota|cuota|idinvoice", as built in setFila.
     */
    ArrayList<String> listCxcFact = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(ClassCustomer.get(M.d_namecust[0]));

        mFormView = findViewById(R.id.login_form);
        // The toolbar serves as the progress view.
        mProgressView = findViewById(R.id.toolbar);

        layout_basket = findViewById(R.id.basketInfo);
        layout_cxc = findViewById(R.id.cxc);

        parent = this.getParent();
        activityTask = this;
        db = new HelperDB(this);
        xml = new HelperXML(this);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new_action(view);
            }
        });

        FloatingActionButton fabEdit = findViewById(R.id.fabEditClient);
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editClient();
            }
        });
        fabEdit.setLongClickable(true);
        fabEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                setLocation(view);

                return true;
            }
        });

        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec  tabSpec = tabHost.newTabSpec("invoice");
        TabHost.TabSpec  tabSpecCXC = tabHost.newTabSpec("cxc");


        tabSpecCXC.setIndicator(getString(R.string.cxc));
        tabSpecCXC.setContent(R.id.cxc);

        tabSpec.setIndicator(getString(R.string.invoice));
        tabSpec.setContent(R.id.basketInfo);

        // The cxc tab is added first, so it is the first tab shown.
        tabHost.addTab(tabSpecCXC);
        tabHost.addTab(tabSpec);

        idcustomer = ClassCustomer.get(M.d_id[0]);


        loadBasketViews();
        loadCxCViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // App.regulador is set to 0 before reloading, so each request rebuilds a tab once: 1
        // rebuilds receivables and 2 rebuilds invoices.
        if (App.regulador==1){
            App.regulador=0;
            loadCxCViews();
        }
        if (App.regulador==2){
            App.regulador=0;
            loadBasketViews();
        }
    }


    public void setLocation(View view) {
        String title = "Determine GPS";
        // The position comes from Tools.latLng2String() and is sent with zoom 15; request code 2
        // routes the result to onActivityResult.
        String url =  "https://orderportal.example/gs3/tools/location/?position="+Tools.latLng2String()+"&legeng=Determine GPS&zoom=15&title="+title;
        Intent i = new Intent(this, GhostWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivityForResult(i, 2);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 2 (setLocation) are shown, as a toast of the FUNCTION and
        // MESSAGE extras; print results (code 3) go no further than the superclass.
        if (requestCode == 2 && data != null) {
            String func = data.getStringExtra("FUNCTION");
            String message = data.getStringExtra("MESSAGE");
            Tools.toast_show(this,func+" "+message);
        }
    }


    public void editClient(){
        String query = xml.getValue("customer");
        // When no row matches the customer id, the edit screen does not open, but the cursor is
        // still closed.
        Cursor row = db.getCursor(query," where id="+ClassCustomer.get(M.d_id[0]));

        if (row != null && row.moveToFirst()) {
            // The customer data is loaded from the fresh row before ClientEditActivity starts.
            ClassCustomer.set(row);
            Intent i = new Intent(this, ClientEditActivity.class);
            i.putExtra("action", "edit");
            startActivity(i);
        }
        if (row != null) row.close();
    }


    public void newInvoice(){
        App.invoiceRun = 1;
        Intent i = new Intent(this, InvoiceActivity.class);
        i.putExtra("action", "new");
        startActivity(i);
    }


    public void editInvoice(View v){


        Tools.getLocation(this);
        App.invoiceRun = 1;
        // The clicked view's tag holds the invoice key that InvoiceActivity will edit.
        InvoiceClass.setLlave( v.getTag().toString());
        Intent i = new Intent(this, InvoiceActivity.class);
        i.putExtra("action", "edit");
        startActivity(i);
    }


    public void newRecCxc(){
        Intent i = new Intent(this, RecaudacionActivity.class);
        // ArrayList.toString gives "[row1, row2]", where each row is the pipe-joined text from
        // setFila; llave "0" and sync "0" mark a new payment.
        i.putExtra("listcxc", listCxcFact.toString());
        i.putExtra("llave", "0");
        i.putExtra("sync", "0");
        startActivity(i);
    }


    public void editRec(View view) {
        // When the view's tag holds the comma-joined keys from setEstado, repeated clicks step
        // through them in turn.
        String llave = getCurrentKey(view);
        Tools.getLocation(this);
        // The highest sincronizado across the rows with this key is passed on as a string.
        int sync = db.getInt("select max(sincronizado) as s from recaudacion where llave="+llave,"s");
        Intent i = new Intent(this, RecaudacionActivity.class);
        i.putExtra("listcxc", "");
        i.putExtra("llave", llave);
        i.putExtra("sync", String.valueOf(sync));

        startActivity(i);

    }


    protected void new_action(View v){
        String tag = tabHost.getCurrentTabTag();
        Tools.getLocation(this);

        if (tag.equals("invoice")) {
            String msgvenc="";
            long dias_venc = db.diasVenc(ClassCustomer.get(M.d_id[0]));
            // For example, 12 overdue days adds "Crédito vencido por 12 días." to the prompt; 0 or
            // less adds nothing.
            if (dias_venc>0) msgvenc = "\nCrédito vencido por "+dias_venc+" días.";
            {
                String ctype = "Pedido";
                // Online selling turns the document type from "Pedido" into "Factura" in the
                // dialog text and title.
                if (UserClass.get_venta_en_linea()) ctype = "Factura";
                Tools.DialogConfirm(this,  msgvenc+"\n\nHacer nuevo "+ctype+"?", ctype ,"newInvoice");
            }
        }
        if (tag.equals("cxc")) {
            // A payment can be started only after at least one quota is ticked.
            if (listCxcFact.size()>0) Tools.DialogConfirm(this, "Registrar un pago ", "Cuentas por Cobrar","newRecCxc");
        }
        if (tag.equals("info")) {
        }
    }


    protected void loadBasketViews() {
        // Old rows are removed first, so a reload rebuilds the list rather than adding to it.
        layout_basket.removeAllViews();
        String query = xml.getValue("invoice");

        String extra = " where idcustomer = " + ClassCustomer.get(M.d_id[0]);
        Cursor row = db.getCursor(query, extra);
        if (row != null) {
            if (row.moveToFirst()) {
                int i = 0;
                do {
                    // The running index i only alternates the row colours in addBasket.
                    addBasket(i, row);
                    i++;
                } while (row.moveToNext());
            }
            row.close();
        }
    }


    private void addBasket(int i, Cursor row) {

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_account_list_invoice, null, false);
        TextView textview;

        // For example, tipo 0, serie 1 and numdoc 245 give "Pedido Nro. 000001-000000245  USD$ "
        // followed by Tools.formatNum2 of the total.
        String cad = String.format("%s Nro. %06d-%09d  USD$ %s", db.geti("tipo")==0 ? "Pedido" : "Factura" , db.geti("serie"), db.geti("numdoc"), Tools.formatNum2(db.getd("total") ));

        textview = layout.findViewById(R.id.basket_nro);
        textview.setText( cad );

        String currentKey = db.get("llave");

        textview = layout.findViewById( R.id.basket_info);
        textview.setText("Fecha: "+ db.get(M.d_fecha_ini[0])+" Hora: "+db.get(M.d_hora_ini[0])+" ("+currentKey+")");

        textview = layout.findViewById( R.id.basket_vend);
        textview.setText(db.get("salesman"));

        String basket_id = db.get("id");
        // A synced document (sincronizado 1) gets a print button; any other value gets a sync
        // button.
        boolean sync = (db.geti("sincronizado")==1);

        textview = layout.findViewById(R.id.basket_llave);
        textview.setTag(currentKey);

        LinearLayout buttonCtrl = layout.findViewById(R.id.basket_buttonCtrl);
        if (sync) {
            // The click listeners read the key back from the clicked view's tag.
            Tools.addButton(buttonCtrl, getBaseContext(), basket_id+" 🖨 ",currentKey, clickEventsPrintBasket);
        }else {
            Tools.addButton(buttonCtrl, getBaseContext(), basket_id+" 🔁 ", currentKey,  clickEventsSyncBasket);
        }

        LinearLayout contenedor = layout.findViewById(R.id.contenedor);

        // Even rows use listItem1 and odd rows use listItem2, so rows 0, 1, 2 alternate 1, 2, 1.
        contenedor.setBackgroundColor(getResources().getColor(((i % 2 == 0) ? R.color.listItem1 : R.color.listItem2 )));

        layout_basket.addView(layout);

    }


    private  View.OnClickListener clickEventsPrintBasket = new View.OnClickListener() {
        public void onClick(View v) {
            printBasket(v.getTag().toString());
        }
    };

    private  View.OnClickListener clickEventsSyncBasket = new View.OnClickListener() {
        public void onClick(View v) {
            String llave = v.getTag().toString();
            // The type and key go into App's static fields before the dialog, because UploadTask
            // reads them from there once the dialog confirms with "sincronizar".
            App.tipoPrint = "basket";
            App.llavePrint = llave;
            Tools.DialogConfirm(activityTask, llave, "Sincronizar Pedido/Factura?", "sincronizar");
        }
    };


    private void printBasket(String llave){
        App.llavePrint = llave;
        App.tipoPrint = "basket";
        App.titlePrint = "Imprimir Doc. Nro. "+llave+"\nCliente: "+ClassCustomer.get("name");

        // PrintActivity starts only for a non-empty key; it reads the key, type and title from
        // App's fields.
        if (!App.llavePrint.equals("")) {
            Intent i = new Intent(this, PrintActivity.class);
            startActivityForResult(i, 3);
        }
    }



    public void loadCxCViews() {
        Cursor c;

        // A reload recreates every checkbox unticked, so the selection lists, the total and the
        // title are reset to match.
        listCxc.clear();
        listCxcFact.clear();
        layout_cxc.removeAllViews();
        totalSel = 0.0;
        setTitle(ClassCustomer.get(M.d_namecust[0]));

        String query = "select c.*, " +
                " (select name from salesman where id=c.idsalesman) as vendedor" +
                " from cxc as c" +
                " where idcustomer =_p_0" +
                " order by " +
                " c.referencia " +
                " ";
        // The _p_0 marker in the query is paired with idcustomer, passed as the second argument.
        c = db.getCursor( query, idcustomer );

        db.setCursor(c);
        if (c.getCount() > 0) {
            c.moveToFirst();
            int i = 0;
            do {
                // Each cxc row becomes one card; i only alternates the background colour.
                addCobro(i,c);
                i++;
            } while (c.moveToNext());
        }
        c.close();
    }


    private void addCobro(int i, Cursor row) {
        LayoutInflater inflater = LayoutInflater.from(this);
        db.setCursor(row);
        int idcuota = db.geti("idcuota");
        Tools.round2(db.getd("total"));
        double saldo = Tools.round2(db.getd("saldo"));
        double recmovil = Tools.round2(db.getd("recmovil"));
        // The open balance left after mobile collections: saldo 100.00 with recmovil 30.00 gives
        // saldocxc 70.00.
        double saldocxc = saldo-recmovil;
        LinearLayout cardView = (LinearLayout) inflater.inflate(R.layout.activity_account_list_cxc, null, false);
        // setEstado runs before setInfo and setFila; setInfo calls db.useCursor() before reading
        // the cxc columns through db.
        setEstado(cardView,idcuota);
        setInfo(cardView,idcuota,saldo,saldocxc);
        setFila(cardView,idcuota,saldocxc);

        LinearLayout contenedor = cardView.findViewById(R.id.contenedor);

        contenedor.setBackgroundColor(getResources().getColor(((i % 2 == 0) ? R.color.listItem1 : R.color.listItem2 )));

        layout_cxc.addView(cardView);
    }


    // Cycles through the comma-separated keys stored in the view's tag
    private String getCurrentKey(View view){
        // For example, the tag "12,15" returns "12", then "15", then "12" again, as illave wraps
        // to 0 once it reaches the number of keys.
        String[] allave = view.getTag().toString().split(",");
        if (illave>= allave.length)  illave=0;
        String llave = allave[illave];
        illave++;
        return llave;
    }


    private void printCobro(String llave){
        App.llavePrint = llave;
        App.tipoPrint = "cobro";
        App.titlePrint = "Imprimir Cobro Nro. "+llave+"\nCliente: "+ClassCustomer.get("name");
        if (!App.llavePrint.equals("")) {
            Intent i = new Intent(this, PrintActivity.class);
            // Same flow as printBasket but with type "cobro", which selects the receipt tables for
            // printing and upload.
            startActivityForResult(i, 3);
        }
    }



    private  View.OnClickListener clickEventsPrintCobro = new View.OnClickListener() {
        public void onClick(View v) {
            printCobro(v.getTag().toString());
        }
    };

    private  View.OnClickListener clickEventsSyncCobro = new View.OnClickListener() {
        public void onClick(View v) {
            String llave = v.getTag().toString();
            App.tipoPrint = "cobro";
            App.llavePrint = llave;
            // As with invoices, the key and type in App are set before the confirmation leads to
            // sincronizar.
            Tools.DialogConfirm(activityTask, llave, "Sincronizar Cobro?", "sincronizar");
        }
    };


    private void setInfo(LinearLayout cardView, int idcuota, double saldo, double saldocxc) {
        db.useCursor();
        TextView f = cardView.findViewById(R.id.cxcInfo);
        String fact = db.get("referencia");
        String info = "FACT. " + fact + "  USD$ " + Tools.formatNum2(saldo);
        // This difference equals recmovil: saldo 100 and saldocxc 70 give "Recaudado $ 30.0"; if
        // recmovil were 150, the amount shown is capped at the saldo of 100.
        double montoRec = saldo-saldocxc;
        if (montoRec>0) {
            if (montoRec>saldo) montoRec=saldo;
            info += "\nRecaudado $ " + montoRec + " ";
        }
        f.setText(info);
        String fecha = db.get("fecha");
        String vence = db.get("vence");
        String facvence = fecha + " venc. " + vence;
        // A positive count means days since the due date, appended as "(n venc.)".
        long diasvence = Tools.daysBetween(Tools.getDate(), vence);
        // The term length between invoice date and due date is shown only while a balance is still
        // open.
        if (saldocxc>0)  facvence += " " + Tools.daysBetween(vence, fecha) + " dias ";
        if (diasvence>0) facvence += " (" + diasvence + " venc.)";
        f = cardView.findViewById(R.id.cxcDate);
        f.setText(facvence);
        f = cardView.findViewById(R.id.cxcVend);
        f.setText(db.get("vendedor"));
        Button b = cardView.findViewById(R.id.verFact);
        // The button's tag keeps the "ca" value that openCA puts in the viewer URL.
        b.setTag(db.get("ca"));
        CheckBox sel = cardView.findViewById(R.id.cxcSel);
        sel.setText("Saldo $ " + Tools.formatNum2(saldocxc));
        TextView idCuota = cardView.findViewById(R.id.idCuota);
        idCuota.setText(String.valueOf(idcuota));
    }


    private void setEstado(LinearLayout cardView,int idcuota) {

        // Lists one row per non-void receipt key that has a detail line for this quota, with its
        // highest sync flag and receipt number.
        String query = "select r.llave, max(r.sincronizado) as sync, max(r.recibo_nro) as recibo_nro, max(r.monto) as monto" +
                " from recaudaciondet as d inner join recaudacion as r on d.llave=r.llave" +
                " where r.void=0 " +
                " and d.idcuota=" + idcuota +
                " group by r.llave";

        Cursor rec = db.getCursor(query);
        String estado="";
        String llave="";
        LinearLayout buttonCtrl = cardView.findViewById(R.id.buttonCtrl);
        if (rec.getCount() > 0) {
            rec.moveToFirst();
            do {
                String currentKey = db.get("llave");
                llave+=(llave.equals("") ? "":",")+currentKey;
                String recibo_nro = db.get("recibo_nro");
                int nest = db.geti("sync");

                // Sync flags 0 and 2 give a sync button; flag 1 gives a print button; any other
                // value adds no button.
                if ((nest==0) || (nest==2)) {
                    String iest = recibo_nro + " 🔁 ";
                    estado+=iest;
                    Tools.addButton(buttonCtrl, getBaseContext(), iest, currentKey, clickEventsSyncCobro);
                }
                if (nest==1)  {
                    String iest = recibo_nro + " 🖨 ";
                    estado+=iest;
                    Tools.addButton(buttonCtrl, getBaseContext(), iest, currentKey, clickEventsPrintCobro);
                }
            } while (rec.moveToNext());
        }
        rec.close();

        TextView e = cardView.findViewById(R.id.estado);
        // The comma-joined keys go into this view's tag for getCurrentKey, and the view is hidden
        // when the quota has no receipts.
        e.setTag(llave);
        e.setVisibility(llave.isEmpty()?View.GONE:View.VISIBLE);

    }


    private void setFila(LinearLayout cardView,int idcuota, double saldocxc){
        String idinvoice = db.get("idinvoice");
        String cuota = db.get("cuota");
        String fact = db.get("referencia");
        String fila = fact + "|" + saldocxc + "|" + idcuota + "|" + cuota + "|" + idinvoice;
        CheckBox sel = cardView.findViewById(R.id.cxcSel);
        // Only quotas with an open balance can be ticked.
        sel.setVisibility ( saldocxc>0 ? View.VISIBLE :  View.GONE  );
        sel.setTag(idcuota);
        sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox vsel = (CheckBox) v;
                // Ticking adds and unticking subtracts this quota's balance: ticking balances of
                // 70 and 30 gives a total of 100, and unticking both returns it to 0, so the title
                // goes back to the customer name.
                totalSel += saldocxc*(vsel.isChecked() ? 1:-1);

                setTitle( (totalSel > 0) ? "TOTAL $ "+Tools.formatNum2(totalSel) : ClassCustomer.get(M.d_namecust[0]) );

                // The tag is the Integer idcuota set above, so toString gives its decimal text for
                // comparison with listCxc.
                String idcuota = sel.getTag().toString();

                int pos = findCuota(idcuota);
                // A quota is added only if it is absent and now ticked, and removed only if it is
                // present and now unticked, so the lists hold no duplicates.
                if (pos == -1)   // not found
                {
                    if (vsel.isChecked()) addCxcArray(idcuota, fila);
                }  else {
                    if ( ! vsel.isChecked() )  removeCxcArray(pos);
                }
            }
        }  );
    }


    public void openCA(View view) {
        String ca = view.getTag().toString();

        Intent i = new Intent(this, GhostWebActivity.class);
        String title = ClassCustomer.get(M.d_namecust[0]);
        i.putExtra("url", "http://invoiceviewer.example/fe2/html01.php?ca="+ca);
        i.putExtra("title", title);
        startActivity(i);

    }


    private void addCxcArray(String cIdCuota, String fila) {
        listCxc.add(cIdCuota);
        listCxcFact.add(fila);
    }

    private void removeCxcArray(int pos) {
        // Both lists drop the same index, keeping them aligned.
        listCxc.remove(pos);
        listCxcFact.remove(pos);
    }

    private int findCuota(String cIdCuota) {
        int index =-1;
        for (int i = 0; i < listCxc.size(); i++) {
            // Linear search on exact string match; returns the first match, or -1 when the list is
            // empty or has no match.
            if (listCxc.get(i).compareTo(cIdCuota) == 0) {
                index = i;
                break;
            }
        }
        return index;
    }


    public void callBack(String... param) {
        super.callBack(param);
        String tag = "";
        // The tags dispatched here match the last argument this class passes to
        // Tools.DialogConfirm; with no parameters the tag stays empty and nothing is started.
        if (param.length > 0) tag = param[0] ;

        if (tag.equals("newInvoice"))  newInvoice();
        if (tag.equals("newRecCxc"))  newRecCxc();

        if (tag.equals("sincronizar"))   sincronizar();

        // Any callback clears the invoiceRun flag set by newInvoice and editInvoice.
        if (App.invoiceRun == 1)  App.invoiceRun = 0;
    }

    private void sincronizar() {

        // Only one upload runs at a time; Task is cleared in onPostExecute and onCancelled.
        if (Task != null) return;

        // When there is no connection, nothing is started and no progress dialog is shown.
        if (Tools.isConnected(this)) {

            Tools.setDialogProcess(this, 0, "Sincronizando...");
            Task = new UploadTask();
            Task.execute((Void) null);
        }
    }



    public class UploadTask extends AsyncTask<Void, Void, Boolean> {

        private String resp="";


        protected Boolean doInBackground(Void... params) {

            // The key is read once from App.llavePrint, which the sync listeners set before the
            // dialog.
            String llave = App.llavePrint;

            try {

                int act = (App.tipoPrint =="basket") ? 1 : 2;
                if (App.tipoPrint =="cobro") act = 3;

                String cond = "where llave="+llave;

                // When act is 1, the invoice and invoicedet rows are sent; any other value sends
                // recaudacion and recaudaciondet. The two JSON blocks are joined with "|".
                String dataMaster = db.rows2json((act==1) ?  "invoice" : "recaudacion", cond);
                String dataDetail = db.rows2json((act==1) ?  "invoicedet" : "recaudaciondet", cond);

                String body =  dataMaster+"|"+dataDetail;

                String gateway_url = "https://orderportal.example/gs3/movil/gateway_transmitir.php";
                String line = HelperHtml.curl(gateway_url,
                        "site", App.get(App.cbWebSite),
                        "p0", UserClass.get_id(),
                        "p1", String.valueOf(act),
                        "p2", llave,
                        "p3", body);

                line = line.trim();

                // A reply of "0" marks the local rows as synced (sincronizado=1) and shows a check
                // mark; "1" shows a stop mark; any other reply is shown as received.
                if (line.equals("0")) {
                    line = (act == 1 ? "VENTA: " : "COBRO: ")+llave+" ✔ ";
                    db.sqlw("update "+ (act == 1 ?  "invoice" : "recaudacion") +" set sincronizado=1 where llave="+llave);
                }
                if (line.equals("1")) {
                    line = (act == 1 ? "VENTA: " : "COBRO: ")+llave+" 🛑 ";
                }
                // The backslash is removed in onPostExecute, so each result starts on a new line.
                resp += "\\\n"+line;

                return true;
            } catch (Exception e) {
                resp = "Error:\n"+e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(final Boolean success) {

            String title = "Sincronizacion Satisfactoria";
            if (!success) title = "Error en sincronizacion";

            // Task is cleared before the reload so a new upload can start, and both tabs are
            // rebuilt to show the new sync state.
            Task = null;
            Tools.setDialogProcess(AccountActivity.this, 9, "");

            ClientClass.upEstado(db, xml, ClassCustomer.get(M.d_id[0]));
            loadBasketViews();
            loadCxCViews();

            Tools.dialogMsg(AccountActivity.this, title, resp.replace("\\",""));
        }

        @Override
        protected void onCancelled() {
            Task = null;
            Tools.setDialogProcess(AccountActivity.this, 9, "");

        }
    }

}
