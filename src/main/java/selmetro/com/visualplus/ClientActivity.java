/*
 * Lists the salesman's customers from the local database, filtered by a search term and by
 * spinners for sync state, visit, day range, transaction type and route. consulta turns these into
 * a where clause passed with the "customer" query to HelperDB, and getRows rebuilds the list from
 * the resulting cursor. Spinner positions are stored in App, so the filters persist when the
 * screen is reopened. Tapping a customer copies its row into ClassCustomer before opening
 * AccountActivity or cust_info. openRutaMap uploads one map marker per listed customer through
 * HelperUrlTask, and callBack then opens the map page in GhostWebActivity.
 */
package selmetro.com.visualplus;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class ClientActivity extends ActivityTask {

    ArrayList<ClientClass> rowViews = new ArrayList<ClientClass>();
    ClientAdapter clientAdapter;
    RecyclerView recyclerView;
    Spinner spinner_sync;
    Spinner spinner_ruta;
    Spinner spinner_aten;
    Spinner spinner_dias;
    Spinner spinner_tipo;
    SearchView searchView;
    TextView title_info;
    private String name_xml;
    private String center;
    private HelperDB db;
    private HelperXML xml;
    private static final String cZoom = "15";

    // Around Task
    private HelperUrlTask Task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);

        db = new HelperDB(this);
        xml = new HelperXML(this);
        // Used as func both for the marker upload and in the map address built in callBack, so
        // both requests carry the same value.
        name_xml = "ruta_map_" + App.get(App.cbLoginUser);
        rowViews.clear();

        // data to populate the RecyclerView with
        clientAdapter = new ClientAdapter(this.rowViews);
        clientAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCust(view);
            }
        });

        recyclerView = findViewById(R.id.rv_cliente);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(clientAdapter);

        searchView = findViewById(R.id.search);
        title_info = findViewById(R.id.title_info);

        spinner_sync = findViewById(R.id.spinner_sync);
        spinner_sync.setAdapter(new ArrayAdapter<Syncs>(this, android.R.layout.simple_list_item_1,Syncs.values()));

        spinner_aten= findViewById(R.id.spinner_atend);
        spinner_aten.setAdapter(new ArrayAdapter<Atend>(this, android.R.layout.simple_list_item_1,Atend.values()));

        spinner_dias = findViewById(R.id.spinner_dias);
        spinner_dias.setAdapter(new ArrayAdapter<Dias>(this, android.R.layout.simple_list_item_1,Dias.values()));

        spinner_tipo = findViewById(R.id.spinner_tipo);
        spinner_tipo.setAdapter(new ArrayAdapter<Trans>(this, android.R.layout.simple_list_item_1,Trans.values()));

        spinner_ruta = findViewById(R.id.spinner_ruta);
        String query_visitas="select name from visitas where id in (select idvisitas from visitascustomer where idsalesman="+UserClass.get_idsalesman()+") order by 1";
        spinner_ruta.setAdapter( db.fillSpinner(query_visitas, this, true) );

        // Restores the filters kept in App; the ruta position is an index into visit names, which
        // may have changed since it was saved.
        spinner_sync.setSelection(App.syncPos);
        spinner_aten.setSelection(App.atenPos);
        spinner_dias.setSelection(App.diasPos);
        spinner_tipo.setSelection(App.tipoPos);
        spinner_ruta.setSelection(App.rutaPos);

        spinner_sync.setOnItemSelectedListener(onItemSelectedListener);
        spinner_aten.setOnItemSelectedListener(onItemSelectedListener);
        spinner_dias.setOnItemSelectedListener(onItemSelectedListener);
        spinner_tipo.setOnItemSelectedListener(onItemSelectedListener);
        spinner_ruta.setOnItemSelectedListener(onItemSelectedListener);

        // The search term starts empty on each creation while the spinner filters persist.
        searchTerm = "";
        getRows();
    }

    /**
     * Reloads on every focus change, gaining or losing, so the list reflects changes made in
     * screens opened from here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        getRows();
    }

    public void openCust(View view) {
        // The id text from the row is placed directly into the where condition; when no row
        // matches nothing opens, and the cursor is closed either way.
        TextView t = view.findViewWithTag("txtCustId");
        String query = xml.getValue("customer");
        Cursor row = db.getCursor(query, " where id=" + t.getText() );
        if(row!=null && row.moveToFirst()){
            ClassCustomer.set(row);
            Intent i = new Intent(this, AccountActivity.class);
            startActivity(i);
        }
        if(row!=null) row.close();
    }

    public void openCustInfo(View view) {
        // The clicked view sits two levels below the row that holds the txtCustId tag, so changing
        // the nesting of the row layout breaks this lookup.
        View myView = (View) view.getParent().getParent();
        TextView t = myView.findViewWithTag("txtCustId");
        String query = xml.getValue("customer");
        Cursor row = db.getCursor(query, " where id=" + t.getText() );
        if(row!=null && row.moveToFirst()){
            ClassCustomer.set(row);
            Intent i = new Intent(this, cust_info.class);
            startActivity(i);
        }
        if(row!=null) row.close();
    }

    public void regClient(View v) {
        Intent i = new Intent(this, ClientEditActivity.class);
        i.putExtra("action", "new");
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /////////////////////////////////
    // CREATE MENU
    ////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // Associate searchable configuration with the SearchView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Typing updates searchTerm and reloads; submit reloads with the current term;
            // returning false leaves the default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    getRows();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    searchTerm = s;
                    getRows();
                    return false;
                }
            });
        }
        return true;
    }

    private String searchTerm = "";

    private void getRows() {

        // Rebuilds the list from scratch; setting the adapter again makes the RecyclerView redraw
        // with the new rows.
        rowViews.clear();
        ClientClass p;

        Cursor row = consulta();
        title_info.setText("Clientes: "+row.getCount());

        if (row.moveToFirst()) {
            do {
                p = new ClientClass();
                db.useCursor(row);
                p.set(row,db);
                rowViews.add(p);

            } while (row.moveToNext());
        }
        row.close();

        recyclerView.setAdapter(clientAdapter);
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Any spinner change reloads, which also stores the new positions in App through
            // consulta.
            getRows();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private Cursor consulta(){

        String query = xml.getValue("customer");
        // single quotes doubled so the term stays inside the SQL literal
        String cond=" like '%"+searchTerm.replace("'","''").replace(" ","%")+"%' ";
        // where 1 is true for every row, so each later clause can simply start with and.
        String condWhere="where 1 ";
        if(!searchTerm.isEmpty())
            condWhere="where (name "+cond+" or codigo "+cond+") ";

        App.syncPos=spinner_sync.getSelectedItemPosition();
        App.atenPos=spinner_aten.getSelectedItemPosition();
        App.diasPos=spinner_dias.getSelectedItemPosition();
        App.tipoPos=spinner_tipo.getSelectedItemPosition();
        App.rutaPos=spinner_ruta.getSelectedItemPosition();

        String condSync="";

        if(App.syncPos==Syncs.PEND.ordinal())
            condSync=" and not sincronizado ";
        if(App.syncPos==Syncs.SYNC.ordinal())
            condSync=" and sincronizado ";

        // condicuin de tipo transaccion
        String condTipo="";

        String desde= Tools.getDate();
        if(App.diasPos==Dias.TODOS.ordinal())
            desde="";

        // Each range counts back from today: 7 dias takes today minus seven days through
        // Tools.dateAdd and formats it like today's date.
        if(App.diasPos==Dias.AYER.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-1));
        if(App.diasPos==Dias.TRES.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-3));
        if(App.diasPos==Dias.SIETE.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-7));
        if(App.diasPos==Dias.D15.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-15));
        if(App.diasPos==Dias.D30.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-30));
        if(App.diasPos==Dias.D45.ordinal())
            desde=Tools.getDate(Tools.dateAdd(new Date(),-45));

        // Customers with an invoice or a receipt at or after desde; the sync condition sits inside
        // each subquery, so it applies to those records rather than to the customer.
        String condBasket=" id in (select idcustomer from invoice where fecha_ini>=\""+desde+"\"" +condSync+") ";
        String condCobro=" id in (select idcustomer from recaudacion where tiempo_ini>=\""+desde+"\"" +condSync+") ";

        // A day range or a sync choice keeps customers with an order or a receipt in it.
        if(App.diasPos!=Dias.TODOS.ordinal() || !condSync.isEmpty())
            condTipo=" and ("+condBasket+" or " +condCobro+")";
        // Venta or Cobro replaces the combined condition even with no date or sync filter; for
        // Venta, Hoy and Pendientes this gives and id in (select idcustomer from invoice where
        // fecha_ini>="today" and not sincronizado ).
        if(App.tipoPos==Trans.COBRO.ordinal())
            condTipo=" and "+condCobro;
        if(App.tipoPos==Trans.VENTA.ordinal())
            condTipo=" and "+condBasket;

        condWhere=condWhere+condTipo;

        String condRuta="";

        if(App.rutaPos==Ruta.ENRUTA.ordinal())
            condRuta="";
        if(App.rutaPos==Ruta.FUERA.ordinal())
            condRuta="";

        String visita="- TODOS -";
        int selitem=spinner_ruta.getSelectedItemPosition();
        if(selitem>=0 && selitem<spinner_ruta.getCount()) {
            visita=spinner_ruta.getSelectedItem().toString();
        }
        if(!visita.equals("- TODOS -")) {
            // Double quotes are doubled so the name stays inside the SQL string; the id of the
            // matching visit is then read through db.get.
            db.getRow(String.format("select name,id from visitas where name=\"%s\"",visita.replace("\"","\"\"")));
            condRuta=String.format(" and id in (select idcustomer from visitascustomer where idvisitas=%s) ",db.get("id"));
        }

        condWhere=condWhere+condRuta;

        if(App.atenPos==Atend.ATEND.ordinal())
            condRuta="";
        if(App.atenPos==Atend.NOATE.ordinal())
            condRuta="";

        Cursor row = db.getCursor(query, condWhere);

        return row;
    }

    public void openRutaMap(View view) {

        if(Task!=null)
            return;

        Cursor row = consulta();

        HelperXML xml = new HelperXML(this, "url_query.xml", "query");
        if (row.moveToFirst()) {
            center = String.valueOf(db.getf("lat")) + "," + String.valueOf(db.getf("lon"));
            String makers = xml.getValue("maker_cab");
            makers = makers.replace("@length", String.valueOf(row.getCount()));
            int i = 0;
            String data = "";
            // The loop fills the current row before moving, so the first row is included and it
            // stops after the last one.
            while (true) {
                String rmap = xml.getValue("maker_row");
                rmap = rmap.replace("@id", String.valueOf(i++));
                rmap = rmap.replace("@name", db.get("name"));
                rmap = rmap.replace("@address", db.get("address"));
                rmap = rmap.replace("@phone", db.get("phone"));
                rmap = rmap.replace("@salesman", App.get(App.cbLoginUser));
                rmap = rmap.replace("@type","gps");
                rmap = rmap.replace("@tiempo","Octu. 2019");
                rmap = rmap.replace("@value","0.0");
                rmap = rmap.replace("@lat", String.valueOf(db.getf("lat")));
                rmap = rmap.replace("@lng", String.valueOf(db.getf("lon")));
                if (!data.equals("")) data += ",";
                data = data+rmap;
                if(!row.moveToNext())
                    break;
            }
            makers = makers.replace("@data", data);
            Toast.makeText(getBaseContext(), "Generando mapa.. ", Toast.LENGTH_SHORT).show();
            String url = "https://www.orders.example/server/gmap_load.php";
            // The arguments after the url are name and value pairs: func, ruc and the assembled
            // markers.
            Task = new HelperUrlTask(this, url,
                    "func", name_xml,
                    "ruc", App.get(App.cbRUC),
                    "makers", makers);
            Task.execute((Void) null);
        }
    }

    /**
     * Runs when the upload ends: clears the busy flag, then builds the map address with the same
     * func and ruc as the upload, zoom 15 and the center set by openRutaMap before the task
     * started.
     */
    @Override
    public void callBack(String... param) {
        super.callBack(param);
        Task = null;
        String url = "https://www.orders.example/server/gmap/?";
        url += HelperHtml.set("func", name_xml, true);
        url += HelperHtml.set("ruc", App.get(App.cbRUC), false);
        url += HelperHtml.set("zoom", cZoom, false);
        url += HelperHtml.set("center", center, false);

        String title = "RUTA " + UserClass.get_name();
        Intent i = new Intent(ClientActivity.this, GhostWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }

    public void rptRec(View view) {
        Intent i = new Intent(this, ReportActivity.class);
        startActivity(i);
    }

    /**
     * The spinners list the constants in declaration order and consulta compares positions with
     * ordinal(), so reordering constants changes what each position filters; toString gives the
     * label shown.
     */
    public enum Trans
    {
        VENTA("Venta"),
        COBRO("Cobro"),
        TODOS("Todo Tipo");

        private String theValue;

        Trans(String value)
        {
            theValue = value;
        }

        public String toString()
        {
            return theValue;
        }
    }

    public enum Syncs
    {
        PEND("Pendientes"),
        SYNC("Enviados"),
        TODO("Todo Envío");

        private String theValue;

        Syncs(String value)
        {
            theValue = value;
        }

        public String toString()
        {
            return theValue;
        }
    }

    public enum Atend
    {
        ATEND("Atendido"),
        NOATE("No Visitado"),
        TODOS("Toda Visita");

        private String theValue;

        Atend(String value) {
            theValue = value;
        }

        public String toString()
        {
            return theValue;
        }

    }

    public enum Ruta
    {
        ENRUTA("En Ruta"),
        FUERA("Fuera"),
        TODOS("Toda Ruta");

        private String theValue;

        Ruta(String value)
        {
            theValue = value;
        }

        public String toString()
        {
            return theValue;
        }
    }

    public enum Dias
    {
        TODOS("Fecha"),
        HOY("Hoy"),
        AYER("Ayer"),
        TRES("3 dias"),
        SIETE("7 dias"),
        D15("15 dias"),
        D30("30 dias"),
        D45("45 dias");

        private String theValue;

        Dias(String value) {
            theValue = value;
        }

        public String toString()
        {
            return theValue;
        }

    }

}
