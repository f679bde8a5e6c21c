/*
 * Exercises the customer list, with its search and its route, type, day and sync spinners, and the
 * info, edit and account screens reached from it. Tests seed invoice and recaudacion rows with
 * insert() and recompute customer states with ClientClass.upEstado or upEstadoAll. They then
 * navigate with clientes(), which resets the route filter to all, and account(), which searches
 * and opens the first row. Views are found by walking the tree with first() and ending(), and
 * started screens are checked with opened(). The @After method restores App's static filter
 * positions so that each test starts from the same filters.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static selmetro.com.visualplus.Jobs.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer list, customer info, the customer form and the customer account. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
    /**
     * Used both to seed rows and to count what the screens saved.
     */
    private final HelperDB db = new HelperDB(RuntimeEnvironment.getApplication());

    @After // the list's spinners and "por cajas" live in App, across screens and tests
    public void defaults() {
        // Puts back the filter positions the tests expect at start: sync, aten and tipo at 2, dias
        // and ruta at 0, porcajas on.
        App.syncPos = App.atenPos = App.tipoPos = 2; App.diasPos = App.rutaPos = 0; App.porcajas = true;
    }

    private void insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // The arguments alternate column name and value, and each value is stored as its
        // String.valueOf. An odd number of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.getWritableDatabase().insert(table, null, cv);
    }

    static View first(View v, Predicate<View> p) {
        // Depth first and pre-order: returns v itself if it matches, otherwise the first match
        // among its children in order, otherwise null.
        View found = p.test(v) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = first(((ViewGroup) v).getChildAt(i), p);
        return found;
    }

    /** The account's 🔁 / 🖨 buttons. */
    static View ending(View root, String end) {
        return first(root, v -> v instanceof TextView && text(v).endsWith(end));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static TextView field(View form, String tag) {
        return form.findViewWithTag(tag);
    }

    static String message() {
        // Reads the message text of the most recently shown dialog.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    static Intent opened(Activity from, Class<?> screen) {
        // Takes the next started intent and fails unless it targets the given screen class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void pick(Activity screen, int spinner, String item) {
        Spinner s = screen.findViewById(spinner);
        // Selects the last item whose text equals item. If none matches, the selection is left
        // unchanged.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) s.setSelection(i);
        // The condition is already true, so this call only serves as a pause after the selection
        // change.
        waitFor(() -> true);
    }

    static void search(Activity screen, String text) {
        ((SearchView) first(screen.getWindow().getDecorView(), SearchView.class::isInstance)).setQuery(text, false);
        waitFor(() -> true);
    }

    static View firstRow(ClientActivity list) {
        // Relies on the search having put the wanted customer first in the list.
        return ((ViewGroup) list.findViewById(R.id.rv_cliente)).getChildAt(0);
    }

    static ClientActivity clientes(Main_Activity main) {
        tap(main, "Clientes");
        ClientActivity list = next(main, ClientActivity.class);
        // The route filter is set to all routes so that customers on every route can be found.
        pick(list, R.id.spinner_ruta, "- TODOS -");
        return list;
    }

    static AccountActivity account(Main_Activity main, String name) {
        ClientActivity list = clientes(main);
        search(list, name);
        firstRow(list).performClick();
        return next(list, AccountActivity.class);
    }

    @Test
    public void customerListShowsStatesAndOpensTheScreens() {
        Main_Activity main = ready();
        insert("invoice", "llave", 11, "idcustomer", 1, "total", 8.5);
        insert("recaudacion", "llave", 12, "idcustomer", 4, "sincronizado", 1);
        // A pending invoice for customer 1 and a sent payment for customer 4 are seeded, then
        // every customer's state is recomputed. Each case pairs a search with the expected state
        // text and status icon.
        ClientClass.upEstadoAll(db, new HelperXML(main));
        ClientActivity list = clientes(main);
        assertEquals("Clientes: 10", text(list.findViewById(R.id.title_info)));
        String[][] states = {{"Pepe", "Pendiente(s): 1 CxC $ 200.5 ", "imgEstado2"},
                {"Ortega", "Transmitido(s): 1 CxC $ 45.8 ", "imgEstado4"}, {"Vera", "CxC $ 230.4 ", "imgEstado"}};
        for (String[] state : states) {
            search(list, state[0]);
            assertEquals(state[1], text(firstRow(list).findViewWithTag("estado")));
            assertEquals(View.VISIBLE, firstRow(list).findViewWithTag(state[2]).getVisibility());
        }
        search(list, "");
        pick(list, R.id.spinner_ruta, "MARTES - SUR");
        tap(list, "Ruta");
        // Waits until the route screen has been started before reading its intent.
        waitFor(() -> shadowOf(list).peekNextStartedActivity().getComponent() != null);
        // the map page shows the route's 5 customers that the list posted to the stand-in
        String page = HelperHtml.curl(opened(list, GhostWebActivity.class).getStringExtra("url"));
        // Splitting on "<li>" gives one more piece than there are items, so 6 pieces means 5
        // customers.
        assertEquals(6, page.split("<li>").length);
        assertTrue(page, page.contains("<li>Ana Zambrano, Calle Ajaví S15-30 (-0.27, -78.53)</li>"));
    }

    @Test
    public void customerInfoShowsDataBalancesAndMap() {
        Main_Activity main = ready();
        insert("recaudacion", "llave", 5, "idcustomer", 1, "monto", 30);
        insert("invoice", "llave", 6, "idcustomer", 1, "total", 10.25);
        insert("invoice", "llave", 7, "idcustomer", 1, "total", 2.25);
        ClientActivity list = clientes(main);
        search(list, "Pepe");
        tap(list, "Info");
        cust_info info = next(list, cust_info.class);
        View v = info.findViewById(R.id.cust_info_form);
        for (String shown : new String[]{"Pepe Almeida", "1704567898001", "C001", "Ref.: Frente al parque"})
            assertTrue(shown, find(v, shown).isShown());
        // infoCxc shows the 30 collected out of the 200.50 owed. infoPedidos sums the two
        // invoices: 10.25 + 2.25 = 12.50.
        assertEquals("$ 30.00 de 200.50", text(info.findViewById(R.id.infoCxc)));
        assertEquals("$ 12.50", text(info.findViewById(R.id.infoPedidos)));
        String url = shadowOf((WebView) info.findViewById(R.id.cust_info_web)).getLastLoadedUrl();
        // The map URL carries the customer id and the customer's coordinates as center.
        assertTrue(url, url.contains("gmap/?idcustomer=1&") && url.contains("&center=-0.1807,-78.4884"));
    }

    @Test
    public void registerLookUpAndEditACustomer() {
        Main_Activity main = ready();
        ClientActivity list = clientes(main);
        tap(list, "Nuevo");
        ClientEditActivity form = next(list, ClientEditActivity.class);
        View f = form.findViewById(R.id.client_form);
        field(f, "ruc").setText("1712345676");
        tap(form, "Buscar");
        // The first RUC is not found, which shows a toast. The second one fills the form, so the
        // test waits for the name.
        waitFor(() -> "RUC/CI No encontrado!".equals(ShadowToast.getTextOfLatestToast()));
        field(f, "ruc").setText("1712345675");
        tap(form, "Buscar");
        waitFor(() -> field(f, "name").length() > 0);
        assertEquals("Calle Guayas 123, Quito", text(field(f, "address")));
        form.findViewById(R.id.fabSave).performClick();
        // Refreshing the list makes it count the new customer, which takes the total from 10 to
        // 11.
        list.onWindowFocusChanged(true);
        assertEquals("Clientes: 11", text(list.findViewById(R.id.title_info)));

        AccountActivity acc = account(main, "Mendoza");
        acc.findViewById(R.id.fabEditClient).performClick();
        View e = next(acc, ClientEditActivity.class).findViewById(R.id.client_form);
        assertEquals("Carlos Mendoza Ruiz", text(field(e, "name")));
        field(e, "name").setText("Carlos Mendoza");
        field(e, "city").setText("Quito");
        field(e, "address").setText("Av. \"6 de Diciembre\" 45");
        e.getRootView().findViewById(R.id.fabSave).performClick();
        // The address with double quotes is stored as typed. The count staying at 11 shows that
        // the edit updated the row rather than adding one.
        assertEquals(1, db.countRows("customer", "ruc='1712345675' and name='Carlos Mendoza' and city='Quito' and address='Av. \"6 de Diciembre\" 45'"));
        assertEquals(11, db.countRows("customer", "1"));
    }

    @Test
    public void accountTakesPaymentsAndOrdersAndSyncsThem() {
        AccountActivity acc = account(ready(), "Pepe");
        View cuotas = acc.findViewById(R.id.cxc), orders = acc.findViewById(R.id.basketInfo);
        cuotas.findViewWithTag(101).performClick();
        cuotas.findViewWithTag(102).performClick();
        acc.findViewById(R.id.fab).performClick();
        assertEquals("Registrar un pago ", message());
        confirm();
        // Each ticked cuota is passed in listcxc as document|amount|id|…, in the order ticked.
        assertEquals("[001-001-000005001|120.5|101|1|5001, 001-001-000005002|80.0|102|1|5002]",
                shadowOf(acc).peekNextStartedActivity().getStringExtra("listcxc"));
        RecaudacionActivity rec = next(acc, RecaudacionActivity.class);
        ((TextView) rec.findViewById(R.id.efectivo)).setText("150");
        ((TextView) rec.findViewById(R.id.nota)).setText("Abono");
        rec.findViewById(R.id.fabSave).performClick();
        confirm();
        acc.onWindowFocusChanged(true);
        assertEquals(View.GONE, cuotas.findViewWithTag(101).getVisibility());
        // The 150 pays cuota 101 in full (120.5) and leaves 29.5 for cuota 102: 80.0 - 29.5 =
        // 50.50.
        assertEquals("Saldo $ 50.50", text(cuotas.findViewWithTag(102)));
        sync(cuotas);
        ending(cuotas, "🖨 ").performClick();
        opened(acc, PrintActivity.class);

        // Tab 1 holds orders, and the fab there warns about the overdue credit before starting an
        // invoice.
        acc.tabHost.setCurrentTab(1);
        acc.findViewById(R.id.fab).performClick();
        assertEquals("\nCrédito vencido por 15 días.\n\nHacer nuevo Factura?", message());
        confirm();
        InvoiceActivity inv = next(acc, InvoiceActivity.class);
        first(inv.findViewById(R.id.activity_invoice), Switch.class::isInstance).performClick();
        search(inv, "AGUA");
        inv.findViewById(R.id.invoice_det).findViewWithTag("cantidad").performClick();
        ((TextView) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View::onCheckIsTextEditor)).setText("3");
        confirm();
        acc.onWindowFocusChanged(true);
        sync(orders);
        ending(orders, "🖨 ").performClick();
        opened(acc, PrintActivity.class);

        acc.findViewById(R.id.fabEditClient).performLongClick();
        // A long press on fabEditClient starts a screen for a result with request code 2.
        assertEquals(2, shadowOf(acc).getNextStartedActivityForResult().requestCode);
        tap(acc, "Ver factura");
        assertTrue(opened(acc, GhostWebActivity.class).getStringExtra("url").endsWith("?ca=0211202601179000123700120010010000050011234567810"));
    }

    /** Sends the tab's first unsent document to the stand-in: its 🔁 becomes 🖨. */
    static void sync(View tab) {
        // The document is sent, then the test waits until a 🖨 appears.
        ending(tab, "🔁 ").performClick();
        confirm();
        waitFor(() -> ending(tab, "🖨 ") != null);
        assertTrue(message(), message().endsWith(" ✔ "));
        // No 🔁 may remain, so the tab must have held exactly one unsent document.
        assertNull(ending(tab, "🔁 "));
    }

    @Test
    public void customerFormRefusesBadDataAndSavesNothing() {
        // Only the customer data is downloaded after login, and the form is started directly in
        // new mode.
        download(login(USER, PASSWORD), "Clientes");
        ClientEditActivity form = start(ClientEditActivity.class, new Intent().putExtra("action", "new"));
        View f = form.findViewById(R.id.client_form);
        String[] tags = {"ruc", "name", "address", "email"};
        // Each case fills ruc, name, address and email, expects the error text in column 5 on the
        // field named in column 4, and expects the count to stay at 10. A blank name counts as
        // missing.
        String[][] cases = {{"1712345676", "Ana", "C1", "", "ruc", "RUC o Cédula Incorrecto"},
                {"1790001238001", "Ana", "C1", "", "ruc", "RUC o Cédula Incorrecto"},
                {"1712345675", " ", "C1", "", "name", "Campo requerido"},
                {"1712345675", "Ana", "", "", "address", "Campo requerido"},
                {"1712345675", "Ana", "C1", "ana@", "email", "email incorrecto"}};
        for (String[] c : cases) {
            for (int i = 0; i < tags.length; i++) field(f, tags[i]).setText(c[i]);
            form.findViewById(R.id.fabSave).performClick();
            assertEquals(c[5], field(f, c[4]).getError());
            assertEquals(c[4], 10, db.countRows("customer", "1"));
        }
        field(f, "email").setText("");
        form.findViewById(R.id.fabSave).performClick();
        // With the bad email cleared, the same data saves exactly one customer.
        assertEquals(1, db.countRows("customer", "ruc='1712345675'"));
    }

    @Test
    public void listFiltersBySearchRouteTypeDayAndSync() {
        Main_Activity main = ready();
        insert("invoice", "llave", 1, "idcustomer", 1, "fecha_ini", Tools.getDate());
        insert("invoice", "llave", 2, "idcustomer", 2, "fecha_ini", Tools.getDate(Tools.dateAdd(new Date(), -5)), "sincronizado", 1);
        // Seeded data: a pending invoice from today for customer 1, a sent invoice from five days
        // ago for customer 2, and a sent payment from now for customer 4.
        insert("recaudacion", "llave", 3, "idcustomer", 4, "tiempo_ini", Tools.getFechaHora(), "sincronizado", 1);
        ClientActivity list = clientes(main);
        String all = "- TODOS -", any = "Todo Tipo", sent = "Todo Envío";
        String[][] cases = { // search, route, type, day, sync: the customers listed
                {"pepe", all, any, "Fecha", sent, "Pepe Almeida"},
                {"C007", all, any, "Fecha", sent, "Jorge Vera"},
                {"", "MARTES - SUR", any, "Fecha", sent, "Ana Zambrano, Carmen Loor, Jorge Vera, María Guamán, Pedro Jaramillo"},
                {"", all, "Venta", "7 dias", sent, "Comercial Andrade S.A., Pepe Almeida"},
                {"", all, "Venta", "7 dias", "Pendientes", "Pepe Almeida"},
                {"", all, "Venta", "7 dias", "Enviados", "Comercial Andrade S.A."},
                {"", all, any, "7 dias", sent, "Comercial Andrade S.A., Luis Ortega, Pepe Almeida"},
                {"", all, "Venta", "Fecha", "Enviados", "Comercial Andrade S.A."},
                {"", "LUNES - NORTE", "Cobro", "Fecha", sent, "Luis Ortega"},
                {"", all, any, "Hoy", sent, "Luis Ortega, Pepe Almeida"}};
        int[] spinners = {R.id.spinner_ruta, R.id.spinner_tipo, R.id.spinner_dias, R.id.spinner_sync};
        for (String[] c : cases) {
            // The spinners are set before the search so that the search text is applied on top of
            // the filters.
            for (int i = 0; i < spinners.length; i++) pick(list, spinners[i], c[i + 1]);
            search(list, c[0]);
            StringBuilder names = new StringBuilder();
            for (ClientClass row : list.rowViews) names.append(names.length() > 0 ? ", " : "").append(row.fields.get("txtCustName"));
            // The failure message is the whole case joined by "|", which shows which combination
            // failed.
            assertEquals(String.join("|", c), c[5], names.toString());
        }
    }

    @Test
    public void accountShowsBalancesSelectionAndOverdueWarning() {
        Main_Activity main = ready();
        insert("recaudacion", "llave", 7, "idcustomer", 2, "monto", 20, "recibo_nro", 3, "tiempo_fin", Tools.getFechaHora());
        insert("recaudaciondet", "llave", 7, "idcuota", 103, "monto", 20);
        // A payment of 20 on cuota 103 is seeded, and only customer 2's state is recomputed. The
        // card then shows 20.0 collected and 50 - 20 = 30.00 still owed.
        ClientClass.upEstado(db, new HelperXML(main), "2");
        AccountActivity acc = account(main, "Andrade");
        View cuotas = acc.findViewById(R.id.cxc);
        View c103 = (View) cuotas.findViewWithTag(103).getParent().getParent();
        assertEquals("FACT. 001-001-000005003  USD$ 50.00\nRecaudado $ 20.0 ", text(c103.findViewById(R.id.cxcInfo)));
        assertTrue(text(c103.findViewById(R.id.cxcDate)).endsWith(" 30 dias  (30 venc.)"));
        assertEquals("Saldo $ 30.00", text(cuotas.findViewWithTag(103)));

        // Dialogs are reset so that the null below proves the fab opened none.
        ShadowDialog.reset();
        acc.findViewById(R.id.fab).performClick();
        assertNull("no cuota selected, no payment", ShadowDialog.getLatestDialog());

        // The overdue customer gets the credit warning, while the other customer gets only the
        // prompt.
        String[][] warnings = {{"Andrade", "\nCrédito vencido por 30 días.\n\nHacer nuevo Factura?"},
                {"Ortega", "\n\nHacer nuevo Factura?"}};
        for (String[] w : warnings) {
            acc = account(main, w[0]);
            acc.tabHost.setCurrentTab(1);
            acc.findViewById(R.id.fab).performClick();
            assertEquals(w[1], message());
        }
    }
}
