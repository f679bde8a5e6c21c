/*
 * Shows and edits one invoice's detail lines, which are stored in a local SQLite database under
 * the key held by InvoiceClass. onCreate refreshes item stock with an XML-configured query,
 * optionally creates a new header, loads the lines into a RecyclerView and shows the recomputed
 * total on the second header line. Row taps open input dialogs or a detail form, and both dialog
 * answers and network replies come back through callBack, which dispatches on the first string
 * parameter. Sending validates the invoice, serializes the header and detail rows, and on a "0"
 * reply marks the invoice synchronized and prints it.
 */
package selmetro.com.visualplus;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class InvoiceActivity extends ActivityTask {
    /**
     * Bound to rowViews; getInvoiceDet and getItemList clear and refill that same list, then set
     * the adapter on the RecyclerView again so it redraws.
     */
    InvoiceAdapter invoicedet;

    /**
     * Holds either the current invoice's detail lines or catalog items from a search, depending on
     * which loader ran last.
     */
    ArrayList<InvoiceControler> rowViews = new ArrayList<InvoiceControler>();

    FloatingActionButton fabSave;
    FloatingActionButton fabPrint;
    FloatingActionButton fabInfo;
    /**
     * Controller for the row being edited; each click handler replaces it, so its state always
     * belongs to the last row touched.
     */
    InvoiceControler d_edit;
    Activity activity;


    SearchView searchView;


    private HelperDB db;
    private HelperXML xml;
    /**
     * Running network task, or null; sincronizar will not start a second one while this is set,
     * and callBack clears it when a reply arrives.
     */
    private HelperHtmlTask Task = null;

    /**
     * Built by syncPedido before the confirm dialog and sent later by sincronizar, so a send needs
     * syncPedido to run first.
     */
    private String invoiceBody;
    /**
     * Stock update template; replacing "_where_" with an empty string updates every item, and
     * replacing it with a where clause updates one item.
     */
    private String queryUpdate;

    String lastSearch = "";
    String idcustomer;
    String mIdBodega;
    /**
     * Detail row id as text; a row view holding "-1" has no detail line yet for that item.
     */
    String mIdDet;
    String mIdItem;
    String mLlave;

    /**
     * Set by the save button so that the note dialog's answer finishes the activity after the note
     * is stored.
     */
    boolean lsave = false;
    RecyclerView recyclerView;
    /**
     * Row layout of the last tapped row; upView writes its results into this row.
     */
    LinearLayout mView;
    TextView mLine1;
    TextView mLine2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        activity = this;
        db = new HelperDB(this);
        this.xml = new HelperXML(this);
        // The placeholder is blanked here, so the stock of all items is refreshed before anything
        // is shown.
        queryUpdate = xml.getValue("update_stock");
        db.sqlexec(queryUpdate.replace("_where_", ""));
        d_edit = new InvoiceControler(this, mFormView, db, xml);
        mFormView = findViewById(R.id.activity_invoice);
        mProgressView = findViewById(R.id.task_progress);
        // The launching intent must carry an "action" extra; "new" creates the invoice header
        // before the sync flag below is read.
        String cAccion = getIntent().getExtras().getString("action");
        idcustomer = ClassCustomer.get(M.d_id[0]);
        mLine1 = findViewById(R.id.line1);

        mLine1.setText("\ud83d\udd04 " + ClassCustomer.get(M.d_namecust[0]));

        mLine2 = findViewById(R.id.line2);
        mLine2.setText("    $ " + (0.0));
        if (cAccion.equals("new")) {
            InvoiceView cab = new InvoiceView(this, db, xml);
            cab.d_new();

        }
        // The invoice counts as transmitted when its sincronizado column equals 1; the flag is
        // global and the click handlers check it before allowing edits.
        App.lsync = db.getInt("select sincronizado from invoice where llave=" + InvoiceClass.getLlave(), "sincronizado") == 1;
        fabSave = findViewById(R.id.fabSave);
        fabPrint = findViewById(R.id.fabPrint);
        fabInfo = findViewById(R.id.fabInfo);

        rowViews.clear();
        invoicedet = new InvoiceAdapter(rowViews);
        this.mIdBodega = UserClass.get_idbodega();


        recyclerView = findViewById(R.id.invoice_det);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(invoicedet);


        searchView = findViewById(R.id.search);
        // Fills the list with the current invoice's lines before any button can be used.
        getInvoiceDet();

        // A short tap removes zero-quantity lines and recomputes, then opens the note dialog;
        // because lsave is set, the note answer closes the screen.
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refrescar();
                lsave = true;
                editNoteView();
            }
        });
        fabSave.setLongClickable(true);
        // A long press sends the invoice when it validates and otherwise offers to delete it.
        fabSave.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                enviar(v);

                return true;
            }

        });

        fabPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                print();

            }
        });
        // Once transmitted, the save and note buttons are hidden, so neither the send nor the note
        // path can be started from them.
        if (App.lsync) {
            fabSave.setVisibility(View.INVISIBLE);
            fabInfo.setVisibility(View.INVISIBLE);
        }

        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNoteView();
            }
        });

        // Sets the total before the first focus change; the snackbar then shows the coordinates
        // currently held by Tools.
        computeAll();
        Snackbar.make(mFormView, "(" + Tools.latitude + "," + Tools.longitude + ")", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Reads the invoice row through the invoiceLocation query and opens a dialog tagged "editnota"
     * with the current note; the answer is stored in callBack. If no row is found, nothing
     * happens.
     */
    void editNoteView() {
        String query = xml.getValue("invoiceLocation");
        Cursor row = db.getCursor(query, InvoiceClass.getCondWhere());
        if (row.moveToFirst()) {
            String nota = row.getString(row.getColumnIndex(M.d_nota[0]));
            Tools.dialogInput(this, "Nota", nota, "editnota", 1);
        }
    }


    /**
     * Runs the configured compute_all statement with the current key in place of "_llave_", then
     * reads the total column back. If no invoice row exists, the line shows 0.0. This method also
     * runs on every window focus change, so the total refreshes after dialogs or the detail form
     * close.
     */
    double computeAll() {

        SQLiteDatabase sqldb = db.getWritableDatabase();
        String query = xml.getValue("compute_all");
        query = query.replace("_llave_", InvoiceClass.getLlave());
        sqldb.execSQL(query);
        Double nTotal = 0.0;
        Cursor curInvo = db.getCursor(xml.getValue("invoice"), InvoiceClass.getCondWhere());
        if (curInvo != null && curInvo.moveToFirst()) {
            nTotal = curInvo.getDouble(curInvo.getColumnIndex("total"));
        }
        if (curInvo != null) curInvo.close();
        mLine2.setText("     $ " + nTotal);
        return nTotal;
    }


    /**
     * Runs from onDestroy. The invoice is deleted only when its total is zero or less and its
     * trimmed access key is empty; with an access key present, a message is shown instead. In
     * every case the customer's state is updated and the activity finishes.
     */
    private void eliminar() {
        refrescar();
        String query = xml.getValue("invoiceLocation");
        Cursor row = db.getCursor(query, InvoiceClass.getCondWhere());
        if (row.moveToFirst()) {
            Double total = row.getDouble(row.getColumnIndex("total"));
            String ca = row.getString(row.getColumnIndex(M.d_claveacceso[0]));
            ca = ca.trim();
            if (total == null || total <= 0) {
                if (ca.equals("")) {
                    query = xml.getValue("invoice_delete");
                    db.getWritableDatabase();
                    db.sqlexec(query.replace("_llave_", InvoiceClass.getLlave()));
                    Toast.makeText(this, "Transacci\u00f3n eliminada", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Ya se ha generado la secuencia de factura", Toast.LENGTH_SHORT).show();
                }
            }
        }
        ClientClass.upEstado(db, xml, this.idcustomer);
        finish();
    }

    /**
     * validInvoice can write a sequence number and coordinates, and syncPedido calls it again;
     * that second run draws no new number because numdoc is then non-zero.
     */
    public void enviar(View v) {
        if (validInvoice())
            syncPedido();
        else
            delPedido();
    }

    public void syncPedido() {
        if (validInvoice()) {
            // Header and detail rows are serialized with the same condition and joined by "|" into
            // the body that sincronizar sends.
            String master = db.rows2json("invoice", InvoiceClass.getCondWhere());
            String detail = db.rows2json("invoicedet", InvoiceClass.getCondWhere());
            invoiceBody = master + "|" + detail;
            // The division is integer division, so a 2500-character body is passed to round2 as 2;
            // the figure counts characters, not bytes.
            Tools.DialogConfirm(this, "Sincronizar Pedido\n", "Transmitir (" + Tools.round2(invoiceBody.length() / 1000) + " KB)" + "\nKey: " + InvoiceClass.getLlave(), "enviar");
        }
    }

    public void delPedido() {
        String llave = InvoiceClass.getLlave();
        // Here lsync is true when sincronizado is 0, so deletion is offered only for invoices not
        // yet transmitted.
        Boolean lsync = 0 == db.getInt("select sincronizado from invoice where llave=" + llave, "sincronizado");
        if (lsync)
            Tools.DialogConfirm(this, "Eiminar Pedido", "\nKey: " + llave, "eliminarPedido");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        computeAll();
    }

    /**
     * mView must already be set by a click handler. The text is white on the accent background.
     */
    void upView(int control, String valor) {
        TextView view = mView.findViewById(control);
        view.setText(valor);
        view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        view.setTextColor(Color.WHITE);

    }

    /**
     * Dialog answers carry their tag in params[0] and the entered text in params[1]; network
     * replies carry the body first and a marker second. The "editnota" branch has no return, but
     * no later tag can match, so it ends there.
     */
    @Override
    public void callBack(String... params) {
        super.callBack(params);
        App.regulador = 2;
        if (params.length > 0) {
            if (params[0].equals("enviar")) {
                sincronizar();
                return;
            }
            if (params[0].equals("editnota")) {
                SQLiteDatabase sqldb = db.getWritableDatabase();
                ContentValues cv = new ContentValues();
                // The trimmed note is written to the invoice row selected by the current key.
                String nota = params[1].trim();
                cv.put("nota", nota);
                sqldb.update("invoice", cv, InvoiceClass.getCondKey(), null);
                if (lsave) finish();
            }
            if (params[0].equals("eliminarPedido")) {
                SQLiteDatabase sqldb = db.getWritableDatabase();
                // Both the header and its detail lines are removed under the same key condition.
                sqldb.delete("invoice", InvoiceClass.getCondKey(), null);
                sqldb.delete("invoicedet", InvoiceClass.getCondKey(), null);
                return;
            }
            if (params[0].equals("eliminar_item")) {
                d_edit.db_delete(mIdDet);
                refrescar();
                return;
            }


            // The entered text must parse as a float. The detail row is read again, recomputed
            // with the new quantity, and the tapped row's quantity and total cells are highlighted
            // with the new values.
            if (params[0].equals("show_add_cant")) {
                String ncant = params[1].trim();

                Cursor row = db.getCursor(xml.getValue("invoicedet"), "where id=" + mIdDet);
                if (row.moveToFirst()) {
                    d_edit.d_set(row);
                    d_edit.compute(Float.valueOf(ncant));
                    upView(R.id.cantidad, ncant);
                    upView(R.id.total, d_edit.total + "");

                }
                return;
            }
            // Same flow as the quantity branch, but the value is stored as the discount percentage
            // before recompute.
            if (params[0].equals("show_add_desc")) {
                String pdesc = params[1].trim();
                Cursor row = db.getCursor(xml.getValue("invoicedet"), "where id=" + mIdDet);
                if (row.moveToFirst()) {
                    d_edit.d_set(row);
                    d_edit.pdesc = Float.valueOf(pdesc);
                    d_edit.compute();
                    upView(R.id.pdesc, d_edit.pdesc + "");
                    upView(R.id.total, d_edit.total + "");
                }
                return;
            }
            // Copies the stored quantity, discount and total from the row that db last fetched
            // into the cells of mView.
            if (params[0].equals("show_edit_uc")) {
                mIdDet = InvoiceClass.getIddet();
                Cursor row = db.getCursor(xml.getValue("invoicedet"), "where id=" + mIdDet);
                if (row.moveToFirst()) {
                    upView(R.id.cantidad, db.get("cantidad"));
                    upView(R.id.pdesc, db.get("pdesc"));
                    upView(R.id.total, db.get("total"));
                }
                return;
            }
        }
        // A network reply is recognised by the marker in the second parameter; the body is in the
        // first.
        if (params.length > 1 && params[1].equals(M.c_HtmlTask)) {
            String cWebResult = params[0];
            if (params.length > 2 && params[2] == "get_stock") {
                Task = null;
                // The stock reply is expected as two comma-separated fields; for "15,8", 8 is
                // stored as the stock of item mIdItem. Any other shape is ignored.
                String[] stock = cWebResult.split(",");
                if (stock.length == 2) {
                    SQLiteDatabase sqldb = db.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("stock", stock[1]);
                    sqldb.update("item", cv, "id=" + mIdItem, null);
                    sqldb.close();
                }
                return;

            }

            // Only "0" marks the invoice sincronizado=1 and prints it, and print always finishes
            // the activity. Every other code only shows a message, and clearing Task lets the user
            // retry.
            if (cWebResult.equals("0")) {
                SQLiteDatabase sqldb = db.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("sincronizado", 1);
                sqldb.update("invoice", cv, InvoiceClass.getCondKey(), null);
                Toast.makeText(this, "Transmisi\u00f3n Satisfactoria.", Toast.LENGTH_SHORT).show();
                print();
                ClientClass.upEstado(db, xml, this.idcustomer);
            } else if (cWebResult.equals("4")) {
                Toast.makeText(this, "Error en transmision ", Toast.LENGTH_LONG).show();
            } else if (cWebResult.equals("1")) {
                Toast.makeText(this, "Ya transmitido ", Toast.LENGTH_LONG).show();
            } else if (cWebResult.equals("5")) {
                Toast.makeText(this, "Error bdd ", Toast.LENGTH_LONG).show();
            } else if (cWebResult.equals("9")) {
                Toast.makeText(this, "Error: Sitio no registrado ", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Error transmisi\u00f3n: " + cWebResult, Toast.LENGTH_LONG).show();
            }
            Task = null;
        }
    }

    /**
     * Toggles the global porcajas mode, which routes quantity and discount taps to the detail
     * form, then reloads the list.
     */
    public void simpleSwitch(View view) {
        Switch sw = ((Switch) view);
        App.porcajas = sw.isChecked();
        recargar(view);
    }

    /**
     * Does nothing while a task is running or when there is no connection, and shows no message
     * when offline. It sends the user id, type, key and the body prepared by syncPedido.
     */
    private void sincronizar() {
        if (Task != null) {
            return;
        }
        if (Tools.isConnected(this)) {
            Task = new HelperHtmlTask(this, "gateway_transmitir", UserClass.get_id(), InvoiceClass.getIdtype(), InvoiceClass.getLlave(), invoiceBody);
            Task.execute((Void) null);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every time this screen is destroyed, an empty invoice with no access key is removed.
        eliminar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar el menú; agrega elementos a la barra de acciones si esta existe.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        //SearchView
        SearchManager manager = (SearchManager) getSystemService(this.SEARCH_SERVICE);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

        // Typing an empty string restores the invoice lines and any other text lists matching
        // catalog items; submitting restores the invoice lines. Returning false leaves the
        // SearchView's default handling in place.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                getInvoiceDet();
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                lastSearch = newText;
                if (newText.equals("")) {
                    getInvoiceDet();
                } else
                    getItemList(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * An empty term returns with the list already cleared. A numeric term matches an exact id or
     * part number; otherwise spaces become wildcards, so "red cap" becomes '%red%cap%'. SQL binds
     * AND before OR, so stock>0 applies only to the name match, and a part-number match is listed
     * whatever its stock.
     */
    private void getItemList(String searchTerm) {
        this.rowViews.clear();
        searchTerm = searchTerm.trim();
        if (searchTerm.equals("")) return;
        String filter;
        String query = xml.getValue("item_list");
        if (Tools.isNumeric(searchTerm)) {
            filter = " where i.id = " + searchTerm + " or i.partnumber='" + searchTerm + "' ";
        } else {
            // quotes are doubled so the term stays inside the SQL literal
            searchTerm = "%" + searchTerm.replace("'", "''").replace(" ", "%") + "%";
            filter = " where i.stock>0 and i.name like '" + searchTerm + "' or i.partnumber like '" + searchTerm + "'";
        }
        Cursor row = db.getCursor(query, filter);
        // The flag marks the listed rows as catalog items rather than invoice lines.
        InvoiceClass.setIssearch(true);
        View view = findViewById(R.id.invoice_det_detail);
        if (row.moveToFirst()) {
            do {
                InvoiceControler det = new InvoiceControler(this, view, db, xml);
                det.d_setItem(row);
                this.rowViews.add(det);
            } while (row.moveToNext());
        }
        recyclerView.setAdapter(invoicedet);
    }

    /**
     * Loads the lines of the current key through the configured invoicedet query; d_set reads
     * detail columns, while getItemList uses d_setItem for item rows.
     */
    private void getInvoiceDet() {
        this.rowViews.clear();
        String sql = xml.getValue("invoicedet");
        InvoiceClass.setIssearch(false);
        View view = findViewById(R.id.invoice_det_detail);
        Cursor row = db.getCursor(sql, InvoiceClass.getCondWhere());
        if (row.moveToFirst()) {
            do {
                InvoiceControler det = new InvoiceControler(this, view, db, xml);
                det.d_set(row);
                this.rowViews.add(det);
            } while (row.moveToNext());
        }
        recyclerView.setAdapter(invoicedet);
    }

    public void recargar(View v) {
        refrescar();
    }


    /**
     * Zero-quantity lines are deleted before promotions are applied and before the reload, so
     * removed lines do not show; the total is recomputed last.
     */
    void refrescar() {
        String sql = "delete from invoicedet where cantidad=0 and llave=" + InvoiceClass.getLlave();
        db.sqlexec(sql);
        d_edit.promociones();
        getInvoiceDet();

        computeAll();
    }

    /**
     * The tapped view's grandparent is the row layout, whose text views carry the detail id, item
     * id and key. The row's key becomes the current key, so all later queries use it.
     */
    public void click_add_cant(View v) {
        if (App.lsync) {
            Toast.makeText(this, "Ha sido transmitido no se puede modificar", Toast.LENGTH_LONG).show();
            return;
        }
        App.activityTaskBase = this;
        if (App.porcajas) {
            editDet(v);
            return;
        }
        LinearLayout view = (LinearLayout) v.getParent().getParent();
        mView = view;
        TextView cant = view.findViewById(R.id.cantidad);
        TextView name = view.findViewById(R.id.name);
        TextView v_iddet = view.findViewById(R.id.iddet);
        TextView v_iditem = view.findViewById(R.id.iditem);
        TextView v_llave = view.findViewById(R.id.llave);
        mIdDet = v_iddet.getText().toString();
        mIdItem = v_iditem.getText().toString();
        InvoiceClass.setLlave(mLlave = v_llave.getText().toString());
        d_edit = new InvoiceControler(this, mFormView, db, xml);
        // A search row has no detail id yet. An existing line for the same key and item is reused;
        // otherwise a new line is created and its id is taken from HelperDB.lastId.
        if (mIdDet.equals("-1")) {
            String sql = "select id from invoicedet where llave=" + mLlave + " and iditem=" + mIdItem;
            if (db.getRow(sql)) {
                mIdDet = db.get("id");
                InvoiceClass.setIddet(mIdDet);
            } else {
                d_edit.d_new(mIdItem);
                mIdDet = String.valueOf(HelperDB.lastId);
            }

        }
        InvoiceClass.setIddet(mIdDet);
        d_edit.setCurrentItem(mIdItem);
        // mIdDet must be numeric by this point; the dialog's answer returns tagged
        // "show_add_cant".
        d_edit.load(Integer.parseInt(mIdDet));
        Tools.show_add_cant(this, name.getText().toString(), cant.getText().toString(), "show_add_cant");
    }

    /**
     * Same flow as click_add_cant, but the dialog shows the current discount and its answer
     * returns tagged "show_add_desc".
     */
    public void click_add_desc(View v) {
        if (App.lsync) {
            Toast.makeText(this, "Ha sido transmitido no se puede modificar", Toast.LENGTH_LONG).show();
            return;
        }
        App.activityTaskBase = this;
        if (App.porcajas) {
            editDet(v);
            return;
        }
        LinearLayout view = (LinearLayout) v.getParent().getParent();
        mView = view;
        TextView desc = view.findViewById(R.id.pdesc);
        TextView name = view.findViewById(R.id.name);
        TextView v_iddet = view.findViewById(R.id.iddet);
        TextView v_iditem = view.findViewById(R.id.iditem);
        TextView v_llave = view.findViewById(R.id.llave);
        mIdDet = v_iddet.getText().toString();
        mIdItem = v_iditem.getText().toString();
        InvoiceClass.setLlave(mLlave = v_llave.getText().toString());
        d_edit = new InvoiceControler(this, mFormView, db, xml);
        if (mIdDet.equals("-1")) {
            String sql = "select id from invoicedet where llave=" + mLlave + " and iditem=" + mIdItem;
            if (db.getRow(sql)) {
                mIdDet = db.get("id");
                InvoiceClass.setIddet(mIdDet);
            } else {
                d_edit.d_new(mIdItem);
                mIdDet = String.valueOf(HelperDB.lastId);
            }

        }
        InvoiceClass.setIddet(mIdDet);
        d_edit.setCurrentItem(mIdItem);
        d_edit.load(Integer.parseInt(mIdDet));
        Tools.show_add_cant(this, name.getText().toString(), desc.getText().toString(), "show_add_desc");
    }

    /**
     * Only rows with a positive detail id can be deleted, so search rows holding -1 are ignored.
     * The confirmed "eliminar_item" answer deletes mIdDet in callBack and refreshes the list.
     */
    public void eliminarItem(View v) {
        LinearLayout view = (LinearLayout) v.getParent().getParent();
        TextView v_iddet = view.findViewById(R.id.iddet);
        int iddet = Integer.valueOf(v_iddet.getText().toString());
        if (iddet > 0) {
            d_edit = new InvoiceControler(this, mFormView, db, xml);
            mIdDet = v_iddet.getText().toString();
            InvoiceClass.setIddet(mIdDet);
            d_edit.setCurrentItem(mIdItem);
            Tools.DialogConfirm(this, "Eliminar item", "Eliminar", "eliminar_item");

        }
    }

    public void editDet(View v) {
        if (App.lsync) {
            Toast.makeText(this, "Ha sido transmitido no se puede modificar", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout view = (LinearLayout) v.getParent().getParent();
        mView = view;
        TextView v_iddet = view.findViewById(R.id.iddet);
        TextView v_iditem = view.findViewById(R.id.iditem);
        TextView v_llave = view.findViewById(R.id.llave);
        String iddet = v_iddet.getText().toString();
        String iditem = v_iditem.getText().toString();

        String llave = v_llave.getText().toString();
        mIdItem = iditem;
        Tools.toast_show(this, iddet);
        // Only this item's stock is refreshed before the detail form opens.
        db.sqlexec(queryUpdate.replace("_where_", " where id=" + iditem));
        Intent i = new Intent(this, InvoiceDetForm.class);
        // A negative detail id opens the form in "new" mode and any other id opens it in "edit"
        // mode; the form receives the item, key and detail id.
        String cAction = (Integer.valueOf(iddet) < 0) ? "new" : "edit";
        i.putExtra("action", cAction);
        i.putExtra("iditem", iditem);
        i.putExtra("llave", llave);
        i.putExtra("iddet", iddet);
        startActivity(i);

    }

    /**
     * Returns false with a message when no row exists or the total is zero or less. Otherwise it
     * fills missing coordinates (when either is 0) from Tools and, when numdoc is 0, draws the
     * next sequence number. The number is zero-padded to nine digits, so 42 becomes "000000042",
     * and an access key is computed only for online sales.
     */
    private boolean validInvoice() {
        String query = xml.getValue("invoiceLocation");
        Cursor row = db.getCursor(query, InvoiceClass.getCondWhere());
        if (row.moveToFirst()) {
            Double total = row.getDouble(row.getColumnIndex("total"));
            if (total == null || total <= 0) {
                row.close();
                Toast.makeText(this, "Valor total 0", Toast.LENGTH_SHORT).show();
                return false;
            } else {

                double longitude = row.getDouble(row.getColumnIndex(M.d_longitude[0]));
                double latitude = row.getDouble(row.getColumnIndex(M.d_latitude[0]));
                int numdoc = row.getInt(row.getColumnIndex(M.d_numdoc[0]));
                row.close();
                ContentValues cv = new ContentValues();
                if (longitude == 0 || latitude == 0) {
                    cv.put(M.d_longitude[0], String.valueOf(Tools.longitude));
                    cv.put(M.d_latitude[0], String.valueOf(Tools.latitude));
                }
                if (numdoc == 0) {
                    numdoc = db.getSeq(HelperDB.TABLE_SEQ_INVOICE, true);
                    String secuencial = String.format("%09d", numdoc);
                    String claveacceso = "";
                    if (UserClass.get_venta_en_linea()) {
                        claveacceso = Tools.getCAInvoice(this, secuencial);
                    }
                    cv.put(M.d_numdoc[0], String.valueOf(numdoc));
                    cv.put(M.d_claveacceso[0], claveacceso);
                }
                // The row is written only when a coordinate or the sequence changed, so an already
                // complete invoice is left untouched.
                if (cv.size()>0){
                    SQLiteDatabase sqldb = db.getWritableDatabase();
                    sqldb.update("invoice", cv, InvoiceClass.getCondKey(), null);
                }

                return true;
            }
        } else {
            row.close();
            Toast.makeText(this, "No existe registro", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * finish runs in every case, even when validation fails or printing is disabled. PrintActivity
     * receives the key and print type through App fields, not intent extras.
     */
    private void print() {
        if (validInvoice()) {
            if (UserClass.get_imprimir()) {
                App.llavePrint = InvoiceClass.getLlave();
                App.tipoPrint = "basket";
                if (!App.llavePrint.equals("")) {
                    Intent intent = new Intent(this, PrintActivity.class);
                    startActivityForResult(intent, 3);
                }
            }
        }
        finish();
    }

    /**
     * Opens a fixed page in an in-app web view; its result comes back with request code 2.
     */
    public void gallery(View view) {
        String url = "https://www.orders.example/gs3/gallery/?site=demo&search=lv&typeSearch=1&pvp=1&bodega=46&lfirst=true";
        String title = "Venta en Linea";
        Intent intent = new Intent(this, GhostWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivityForResult(intent, 2);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the web page result is handled, and its FUNCTION and MESSAGE extras are shown as a
        // toast; the print result (code 3) is ignored.
        if (requestCode == 2) {
            if (intent != null) {
                String func = intent.getStringExtra("FUNCTION");
                String message = intent.getStringExtra("MESSAGE");

                Tools.toast_show(this, func + " " + message);
            }
        }
    }
}
