/*
 * Screen that refreshes the local database from a remote source, resets the local order and
 * collection tables, and backs up the database. Button handlers and confirmed long presses all
 * lead to attemptDownload. It shows one shared horizontal progress dialog and starts a single
 * DownLoadTask, which runs the chosen operation off the UI thread and updates the dialog. When the
 * task finishes or is cancelled, it clears the Task field and dismisses the dialog so that another
 * run can start. callBack acts on the same keys that the long-press confirmations pass: "backup",
 * "reinitInvoice" and "reinitRecaudacion".
 */
package selmetro.com.visualplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class DownLoadActivity extends ActivityTask {
    AlertDialog.Builder builder;
    /**
     * Non-null while a task is running. attemptDownload returns early while it is set, and only
     * onPostExecute or onCancelled set it back to null.
     */
    private DownLoadTask Task = null;
    private HelperDB db = new HelperDB(this);
    /**
     * Shared with the running task, which sets its max and progress. A new dialog is created for
     * each run and set to null when the run ends.
     */
    private ProgressDialog progress;
    private HelperXML xml;
    Context context=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Tools.checkPermissions(this);
        final DownLoadActivity activity=this;
        xml = new HelperXML(this);
        Button bInitdb= findViewById(R.id.initdb);
        bInitdb.setLongClickable(true);
        // A long press asks for confirmation first; the reset itself runs only when callBack later
        // receives "reinitInvoice".
        bInitdb.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view){
                Tools.DialogConfirm(activity, "Reiniciar pedidos", "Reiniciar", "reinitInvoice");
                return true;
            }
        });
        Button bInitRec= findViewById(R.id.initCxC);
        bInitRec.setLongClickable(true);
        bInitRec.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view){
                Tools.DialogConfirm(activity, "Reiniciar recaudación", "Reiniciar", "reinitRecaudacion");
                return true;
            }
        });
        Button bCatalogo= findViewById(R.id.catalogo);
        bCatalogo.setLongClickable(true);
        // A long press on the catalog button offers a database backup, not a download.
        bCatalogo.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view){
                Tools.DialogConfirm(activity, getString(R.string.download_backup_confirm), "Respaldar", "backup");
                return true;
            }
        });
    }

    public void initDB(View v) {
        Tools.toast_show(context,"Actualizando estados!");
        attemptDownload("initDB", "");
    }

    public void inventarios(View v) {
        // The item download is filtered by the user's warehouse id.
        attemptDownload("inventarios", UserClass.get_idbodega());
    }

    public void clientes(View v) {
        // Creates the four order and collection tables only when they are missing, so rows already
        // in those tables are left alone. Any failure is only printed, and the client download
        // still starts.
        try {
            if (!db.tableExist("recaudacion")) {
                db.createUrlTableDrop("recaudacion");
            }
            if (!db.tableExist("recaudaciondet")) {
                db.createUrlTableDrop("recaudaciondet");
            }
            if (!db.tableExist("invoice")) {
                db.createUrlTableDrop("invoice");
            }
            if (!db.tableExist("invoicedet")) {
                db.createUrlTableDrop("invoicedet");
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        attemptDownload("clientes", UserClass.get_idsalesman());
    }

    public void catalogo(View v) {
        attemptDownload("catalogo", "");
    }

    @Override
    public void callBack(String... param) {
        // The backup runs synchronously on the UI thread. If it throws, the exception message is
        // shown in a toast instead of the snackbar.
        super.callBack(param);
        if (param[0].equals("backup")){
            try {
                HelperDB.backup(context);
                Snackbar.make(findViewById(R.id.task_form),
                        getString(R.string.download_backup_success), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }catch(Exception e){
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        if (param[0].equals("reinitInvoice")){
            attemptDownload("reinitInvoice", "");
        }
        if (param[0].equals("reinitRecaudacion")){
            attemptDownload("reinitRecaudacion", "");
        }
    }

    private void attemptDownload(String func, String idSel) {
        // Only one task at a time: a second request made while one runs is silently dropped.
        if (Task != null) {
            return;
        }
        // With no connection nothing happens: no dialog, no task and no message.
        if (Tools.isConnected(this)) {
            progress = new ProgressDialog(context);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setMessage(getString(R.string.download_downloading) + " " + func + "...");
            progress.setProgress(0);
            // The dialog cannot be dismissed by the user; only onPostExecute or onCancelled close
            // it.
            progress.setCancelable(false);
            progress.show();
            View formView = findViewById(R.id.task_form);
            Task = new DownLoadTask(formView, func, idSel);
            Task.execute((Void) null);
        }
    }

    public class DownLoadTask extends AsyncTask<Void, Void, Boolean> {
        private View mFormView;
        private String mFunc;
        /**
         * Starts as a success prefix that download_table extends with table names. The reset and
         * init branches replace it with "Ok", and errors replace it with their message.
         */
        private String resp="Descarga Existosa: ";
        private String mIdSel;

        DownLoadTask(View formView, String func, String idSel) {
            mFormView = formView;
            mFunc = func;
            mIdSel = idSel;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The init branch creates the four tables (without dropping them) and recomputes
                // customer states. It then runs two update statements read from the XML helper and
                // adds indexes on the invoice tables, in eight progress steps.
                if (mFunc.equals("initDB")) {
                    runOnUiThread(new Runnable() { public void run() { progress.setTitle("Inicializando sistema");} });
                    progress.setMax(8);
                    progress.setProgress(1);
                    db.createUrlTable("invoice");
                    progress.setProgress(2);
                    db.createUrlTable("invoicedet");
                    progress.setProgress(3);
                    db.createUrlTable("recaudacion");
                    progress.setProgress(4);
                    db.createUrlTable("recaudaciondet");
                    ClientClass.upEstadoAll(db,xml);
                    progress.setProgress(5);
                    String query = xml.getValue("update_venta");
                    db.sqlexec(query);
                    progress.setProgress(6);
                    query = xml.getValue("update_stock");
                    // Removing the "_where_" placeholder leaves the stock update without a filter,
                    // so it applies to every row.
                    query = query.replace("_where_", "");
                    db.sqlexec(query);
                    progress.setProgress(7);
                    db.createIndex("invoice", "invoice_llave", "llave");
                    db.createIndex("invoicedet", "invoicedet_iditem", "iditem");
                    db.createIndex("invoicedet", "invoicedet_llave", "llave");
                    db.createIndex("invoice", "invoice_fecha_ini", "fecha_ini");
                    db.createIndex("invoice", "invoice_idcustomer", "idcustomer");
                    // buscar errores gateway
                    String error=HelperHtml.runUrl("gateway_get_error","any");
                    error=error.trim();
                    if (!error.equals("")){
                        db.getWritableDatabase();
                        // Error records are separated by "~" and their fields by "|". The first
                        // field must be an integer; otherwise the parse throws, and the generic
                        // handler turns the whole init into a failure.
                        String[] aerror=error.split("~");
                        for (int i=0;i<aerror.length;i++){
                            String[] aerror1=aerror[i].split("\\|");
                            int id=Integer.valueOf(aerror1[0]);
                            String msg=aerror1[2];
                        }
                    }
                    progress.setProgress(8);
                    resp="Ok";
                    // Sets the App.lresumir flag and closes this activity directly from the
                    // background work.
                    App.lresumir=true;
                    finish();
                    return true;
                }
                if (mFunc.equals("reinitInvoice")) {
                    runOnUiThread(new Runnable() { public void run() { progress.setTitle("Reseteando facturación");} });
                    progress.setMax(2);
                    progress.setProgress(1);
                    db.createUrlTableDrop("invoice");
                    progress.setProgress(2);
                    db.createUrlTableDrop("invoicedet");
                    resp="Ok";
                    return true;
                }
                if (mFunc.equals("reinitRecaudacion")) {
                    // Probes the recaudacion table before anything is dropped. If this query
                    // throws, the error is reported and neither table is reset.
                    db.getCursor("select * from recaudacion limit 1").close();
                    runOnUiThread(new Runnable() { public void run() { progress.setTitle("Reseteando recaudación");} });
                    progress.setMax(2);
                    progress.setProgress(1);
                    db.createUrlTableDrop("recaudacion");
                    progress.setProgress(2);
                    db.createUrlTableDrop("recaudaciondet");
                    resp="Ok";
                    return true;
                }
                if (mFunc.equals("inventarios")) {
                    // Arguments come in (remote function, selector) pairs. Only "item" gets the
                    // warehouse id; the other seven tables get an empty selector.
                    download_table("INVENTARIOS", "item", mIdSel, "ghost_08", "", "ghost_08item", "", "ghost_08prom", "", "ghost_09", "", "meta_item", "", "meta_sales", "");
                }
                if (mFunc.equals("clientes")) {
                    // Receivables and customer visits are filtered by salesman. Once all three
                    // tables are in, customer states are recomputed from the fresh data.
                    download_table("CLIENTES", "customer", mIdSel,
                            "cxc1", UserClass.get_idsalesman(),
                            "visitas", "",
                            "visitascustomer", UserClass.get_idsalesman());
                    ClientClass.upEstadoAll(db,xml);
                }
                if (mFunc.equals("catalogo")) {
                    download_table("CATALOGO",
                            "catalogo", "",
                            "salesman", "");
                }
            }catch(InterruptedException e){
                resp = e.getMessage();
                return false;
            }catch(Exception e){
                resp="Error:\n"+e.getMessage();
                Snackbar.make(mFormView, resp, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                return false;
            }
            return true;
        }

        /**
         * Reads param as (function, selector) pairs; lim = length / 2, so an odd trailing value is
         * ignored. For each pair it recreates the local table, asks the server for the row count,
         * then fetches pages of App.maxRecs rows. Example: 250 rows with maxRecs 100 fetches
         * offsets 0, 100 and 200, and progress reads 100, 200 and 300. A count that is not numeric
         * throws, and tables replaced before that point keep their new contents.
         */
        protected void download_table(String title, String... param) throws Exception{
            int lim = param.length / 2;
            String tablename="";
            String sql;
            for (int i = 0; i < lim; i++) {
                String func = param[i * 2];
                String idsel = param[(i * 2) + 1];
                if (func.equals("cxc1")){
                    // The remote function "cxc1" is stored in the local table "cxc"; every other
                    // function uses its own name as the table name.
                    tablename="cxc";
                }else{
                    tablename=func;
                }
                db.createUrlTableDrop(func,tablename);
                int totalRecs = Integer.parseInt(HelperHtml.runUrl(HelperDB.HTML_NUM_ROWS, func, idsel));
                progress.setMax(totalRecs);
                if (totalRecs > 0) {
                    int iRow = 0;
                    while (iRow < totalRecs) {
                        sql = HelperHtml.runUrl(HelperDB.HTML_GET_DATA, func, idsel, String.valueOf(iRow), String.valueOf(App.maxRecs));
                        db.handleTable(HelperDB.TABLE_INSERT_SET,tablename, sql);
                        iRow += App.maxRecs;
                        progress.setProgress(iRow);
                    }
                    resp += " " + tablename;
                } else {
                    resp +=  tablename + " " + getString(R.string.download_empty);
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Task is cleared first so that a new attemptDownload is accepted once this run has
            // ended.
            Task = null;
            progress.dismiss();
            progress = null;

            // Success shows the accumulated table list in a snackbar; failure shows resp in a
            // toast.
            if (success) {
                Snackbar.make(mFormView, resp, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Toast.makeText(context, resp, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            Task = null;
            progress.dismiss();
            progress= null;
        }

        /**
         * Fades the form out and hides it when show is true, shows it again otherwise.
         */
        void showProgress(final boolean show) {
            int shortAnimTime = mFormView.getResources().getInteger(android.R.integer.config_shortAnimTime);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
    }
}
