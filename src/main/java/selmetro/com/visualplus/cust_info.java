/*
 * Shows the customer whose id is in ClassCustomer.id: details, collected and outstanding amounts,
 * invoice total and a map page in a WebView with JavaScript on. onCreate runs the three sum
 * queries before the customer query. The later db.get, getf and geti reads take values from that
 * last row. resumen fills the rmap template from url_query.xml with the same row's fields and
 * sends it through HelperUrlTask, at most once per activity.
 */
package selmetro.com.visualplus;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class cust_info extends ActivityTask {
    /**
     * Zoom level put into the map URL.
     */
    private static final String cZoom = "16";
    private HelperUrlTask Task = null;
    private String center, name_xml, rmap;
    private HelperDB db;
    private HelperXML xml;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cust_info);
        xml = new HelperXML(this, "url_query.xml", "query");
        db = new HelperDB(this);
        webView = findViewById(R.id.cust_info_web);
        name_xml = "map_" + App.get(App.cbLoginUser);
        mFormView = findViewById(R.id.cust_info_form);
        mProgressView = findViewById(R.id.cust_info_progress);

        // cxc becomes "$ collected de owed" when both sums return a row, for example "$ 12.50 de
        // 40.00"; %9.2f pads and trim removes the padding.
        String cxc = "0.0";
        String ped = "0.00";
        if (db.getRow("select round(sum(monto),2) as m from recaudacion where idcustomer=" + ClassCustomer.id)) {
            cxc = "$ " + String.format("%9.2f", db.getd("m")).trim();
        }
        if (db.getRow("select round(sum(saldo),2) as s from cxc where idcustomer=" + ClassCustomer.id)) {
            cxc += " de " + String.format("%9.2f", db.getd("s")).trim();
        }
        if (db.getRow("select round(sum(total),2) as t from invoice where idcustomer=" + ClassCustomer.id)) {
            ped = "$ " + String.format("%9.2f", db.getd("t")).trim();
        }
        if (db.getRow("select * from customer where id=" + ClassCustomer.id)) {
            String id = String.valueOf(db.geti("id"));
            setText(R.id.infoName, db.get("name"));
            setText(R.id.infoRuc, db.get("ruc"));
            setText(R.id.infoComercio, db.get("comercio"));
            setText(R.id.infoCodigo, db.get("codigo"));
            setText(R.id.infoPhone, db.get("phone"));
            setText(R.id.infoId, id);
            setText(R.id.infoAddress, db.get("address"));
            setText(R.id.infoRef, "Ref.: " + db.get("referencia"));
            setText(R.id.infoCxc, cxc);
            setText(R.id.infoPedidos, ped);
            setText(R.id.infoEmail, db.get("email"));
            // The reference line is shown only when referencia has text; otherwise the layout's
            // visibility is kept.
            if (!db.get("referencia").trim().equals("")) {
                TextView ref = findViewById(R.id.infoRef);
                ref.setVisibility(View.VISIBLE);
            }
            setTitle(db.get("name"));
            // Centre of the map as "lat,lon", taken from the customer row.
            center = String.valueOf(db.getf("lat")) + "," + String.valueOf(db.getf("lon"));
            String url = "https://www.orders.example/server/gmap/?idcustomer=" + id + "&ruc=" + App.get(App.cbRUC) + "&zoom=" + cZoom + "&center=" + center + "&auto=true";
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }

    /**
     * Does nothing when the id is not in the current layout.
     */
    public void setText(int resource, String text) {
        TextView t = findViewById(resource);
        if (t != null) t.setText(text);
    }

    /**
     * Returns at once without a connection. Otherwise it replaces the @ placeholders in the
     * template with customer, salesman, time and position values.
     */
    public void resumen() {
        if (!Tools.isConnected(this)) return;
        Calendar c = Calendar.getInstance();
        Date currentTime = c.getTime();
        rmap = xml.getValue("rmap");
        rmap = rmap.replace("@name", db.get("name"));
        rmap = rmap.replace("@address", db.get("address"));
        rmap = rmap.replace("@phone", db.get("phone"));
        rmap = rmap.replace("@salesman", App.get(App.cbLoginUser));
        rmap = rmap.replace("@type", "gps");
        rmap = rmap.replace("@tiempo", currentTime.toString());
        rmap = rmap.replace("@value", "0.0");
        rmap = rmap.replace("@lat", String.valueOf(db.getf("lat")));
        rmap = rmap.replace("@lng", String.valueOf(db.getf("lon")));
        center = String.valueOf(db.getf("lat")) + "," + String.valueOf(db.getf("lon"));
        // Nothing in this class sets Task back to null. After the first request, later calls only
        // rebuild rmap and center.
        if (Task != null) {
            return;
        }
        Toast.makeText(getBaseContext(), "Generando mapa.. ", Toast.LENGTH_SHORT).show();
        String url = "https://www.orders.example/server/gmap_load.php";
        // Arguments after the URL go in name/value pairs: func with name_xml, ruc with the
        // configured RUC, makers with the filled template.
        Task = new HelperUrlTask(this, url, "func", name_xml, "ruc", App.get(App.cbRUC), "makers", rmap);
        Task.execute((Void) null);
    }

    @Override
    public void callBack(String... param) {
        super.callBack(param);
    }
}
