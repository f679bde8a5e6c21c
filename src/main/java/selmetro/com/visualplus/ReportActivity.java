/*
 * Lists the current salesman's collections or invoices between two dates, one inflated row per
 * record with alternating row colours and a summed total, and opens a sales chart page in a web
 * activity. onCreate must run first: it sets both date fields to today, creates the database
 * helper and stores the row container that both list methods empty and refill. The dates come only
 * from the two picker dialogs. Their text goes through Tools.date2string and is handed to
 * getCursor together with a query holding the _p_0 and _p_1 markers.
 */
package selmetro.com.visualplus;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

public class ReportActivity extends ActivityTask {
    FragmentManager fm;
    EditText desde, hasta;
    private HelperDB db;
    private HelperXML xml;
    /**
     * Static, so it holds the container of the most recently created ReportActivity; every list
     * call clears it before adding rows.
     */
    static ViewGroup cont_rec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        fm = getFragmentManager();
        desde = findViewById(R.id.fechaDesde);
        hasta = findViewById(R.id.fechaHasta);
        desde.setText(Tools.date2string(new Date()));
        hasta.setText(Tools.date2string(new Date()));
        db = new HelperDB(this);
        xml = new HelperXML(this);
        cont_rec = findViewById(R.id.listRerpot);
    }

    @Override
    public void callBack(String... param) {
        super.callBack(param);
    }

    /**
     * Shows recaudacion rows of the logged-in salesman from the start date through the end date,
     * then writes the sum of their monto into totalRpt.
     */
    public void listCobro(View view) {
        LayoutInflater inflater = LayoutInflater.from(this);
        int type = 0;
        String sdate1 = desde.getText().toString();
        String sdate2 = hasta.getText().toString();
        String date1 = Tools.date2string(sdate1);
        String date2 = Tools.date2string(sdate2);
        // The end bound gets " 24:00:00" appended so that, in text comparison, a timestamp on the
        // end date still sorts at or below it.
        String query = "select tiempo_ini as fecha, (select name from customer where id=r.idcustomer) as cliente, r.recibo_nro, r.monto, r.llave, r.sincronizado " +
                " from recaudacion as r where tiempo_ini >= \"_p_0\" and tiempo_ini<= \"_p_1 24:00:00\" and r.idsalesman=" + UserClass.get_idsalesman();
        View list;
        cont_rec.removeAllViews();
        double nMonto = 0.00;
        // Column values are read through db by name, while c only drives the loop and the row
        // count.
        Cursor c = db.getCursor(query, date1, date2);
        int sync;
        // With zero rows nothing is added and the total is set from 0.00.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                sync = db.geti("sincronizado");
                list = inflater.inflate(R.layout.layout_report, null);
                TextView fecha = list.findViewById(R.id.fecha);
                TextView cliente = list.findViewById(R.id.cliente);
                TextView monto = list.findViewById(R.id.monto);

                // Keeps characters 5 to 15, so text shaped like yyyy-MM-dd HH:mm:ss shows as MM-dd
                // HH:mm; text shorter than 16 characters throws.
                fecha.setText(db.get("fecha").substring(5, 16));
                String nameCli = db.get("cliente");
                // Marker, name and 20 spaces, cut to exactly 20 characters, so every name cell has
                // a fixed width; with a one-character marker, "Ana" becomes marker + "Ana" + 16
                // spaces.
                cliente.setText((((sync == 0) ? App.nosync_symbol : App.sync_symbol) + nameCli + Tools.repeat(" ", 20)).substring(0, 20));
                // Non-numeric or missing text makes Double.valueOf throw here; listPedido catches
                // that case instead.
                double nmonto = Double.valueOf(db.get("monto"));
                monto.setText(Tools.formatNum2(nmonto));
                nMonto += nmonto;
                // type counts the rows added, so rows 0, 2, 4 get listItem1 and rows 1, 3, 5 get
                // listItem2.
                list.setBackgroundColor(ContextCompat.getColor(this, (type % 2 == 0) ? R.color.listItem1 : R.color.listItem2));
                type++;
                cont_rec.addView(list);
            } while (c.moveToNext());
        }
        TextView total = findViewById(R.id.totalRpt);
        total.setText(Tools.formatNum2(nMonto));
    }

    /**
     * Builds the same rows and total as listCobro, but from invoice rows with total above 0 and
     * with the full fecha_ini text in the date cell.
     */
    public void listPedido(View view) {
        LayoutInflater inflater = LayoutInflater.from(this);
        int type = 0;
        String sdate1 = desde.getText().toString();
        String sdate2 = hasta.getText().toString();
        String date1 = Tools.date2string(sdate1);
        String date2 = Tools.date2string(sdate2);
        String query = "select fecha_ini as fecha, (select name from customer where id=r.idcustomer) as cliente, r.id as numero, r.total as monto, r.llave, r.sincronizado " +
                " from invoice as r where r.total>0 and fecha_ini >= \"_p_0\" and fecha_ini<= \"_p_1\" and r.idsalesman=" + UserClass.get_idsalesman();
        View list;
        cont_rec.removeAllViews();
        double nMonto = 0.00;
        Cursor c = db.getCursor(query, date1, date2);
        int sync;
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                sync = db.geti("sincronizado");
                list = inflater.inflate(R.layout.layout_report, null);
                TextView fecha = list.findViewById(R.id.fecha);
                TextView cliente = list.findViewById(R.id.cliente);
                TextView monto = list.findViewById(R.id.monto);
                fecha.setText(db.get("fecha"));
                String nameCli = db.get("cliente");
                nameCli = ((sync == 0) ? App.nosync_symbol : App.sync_symbol) + nameCli + Tools.repeat(" ", 20);
                cliente.setText(nameCli.substring(0, 20));
                double nmonto = 0;
                // A monto that fails to parse counts as 0, both in its row and in the total.
                try {
                    nmonto = Double.valueOf(db.get("monto"));
                } catch (Exception ex) {
                }
                monto.setText(Tools.formatNum2(nmonto));
                nMonto += nmonto;
                list.setBackgroundColor(ContextCompat.getColor(this, (type % 2 == 0) ? R.color.listItem1 : R.color.listItem2));
                type++;
                cont_rec.addView(list);
            } while (c.moveToNext());
        }
        TextView total = findViewById(R.id.totalRpt);
        total.setText(Tools.formatNum2(nMonto));
    }

    /**
     * Each picker writes its chosen date into one field through Tools.now2string; DatePickerDialog
     * reports month counting from zero.
     */
    public void showDatePickerDialogDesde(View v) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                desde.setText(Tools.now2string(year, month, day));
            }
        });
        newFragment.show(fm, "datePicker");
    }

    public void showDatePickerDialogHasta(View v) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                hasta.setText(Tools.now2string(year, month, day));
            }
        });
        newFragment.show(fm, "datePicker");
    }

    /**
     * Builds the chart URL from the period of both date fields, the user id, the configured site
     * and a base64 copy of a JSON with empty item and salesman arrays.
     */
    public void salesChart(View view) {
        String title = "Resumen de ventas";
        String period = Tools.periodo(desde.getText().toString(), hasta.getText().toString());
        String data = "{'item':[],'salesman':[]}";
        data = Tools.base64encode(data);
        String url = App.HOST_TOOLS + "bi/?source=charts/chart_movil_json.php&iduser=" + UserClass.get_id() + "&site=" + App.get(App.cbWebSite) +
                "&func=sales_cajas&period=" + period + "&data=" + data;
        openChart(url, title);
    }

    /**
     * Passes the URL and title to GhostWebActivity as extras.
     */
    public void openChart(String url, String title) {
        Intent i = new Intent(this, GhostWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }
}
