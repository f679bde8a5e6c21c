/*
 * Exercises printing, reports, BI pages, the in-app web view and GPS capture by driving the
 * screens a seller uses: log in, open a customer's account, make an order or a cash receipt, then
 * follow what each screen starts. Private helpers chain these steps, and each returns the screen
 * it leaves open so the next step continues from it. Printed output is captured by pointing the
 * paired Robolectric socket at a byte buffer. The Bluetooth connection lives in static App fields,
 * so pairedPrinter() clears it at the start of each printing test. Location tests feed simulated
 * fixes through the shadow LocationManager and read the stored coordinates back from SQLite.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmetro.com.visualplus.Jobs.*;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Printing, reports, BI, web pages and location, from the screens that open them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HelperDB db = new HelperDB(app);
    /**
     * Collects what the print screen writes to the paired socket; printed() checks it and then
     * empties it.
     */
    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();

    private static ClientActivity clients(Main_Activity main) {
        // The Clientes button on the main screen starts the customer list.
        tap(main, "Clientes");
        return next(main, ClientActivity.class);
    }

    private static AccountActivity account(ClientActivity list, String customer) {
        // Relies on the search leaving the wanted customer as the first row; clicking that row
        // starts the customer's account screen.
        search(list, customer);  // which leaves the customer alone in the list
        ((RecyclerView) list.findViewById(R.id.rv_cliente)).getChildAt(0).performClick();
        return next(list, AccountActivity.class);
    }

    // Types in the action bar's search box
    private static void search(ActivityTask screen, String text) {
        // setQuery with submit false only filters. Idling the main looper lets the filtering
        // update the list before the caller reads it.
        first(screen.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The first view of this class, depth first
    private static <T extends View> T first(View v, Class<T> type) {
        // Pre-order depth first: v itself is checked before its children, and the first match in
        // child order wins; null comes back when nothing in the tree matches.
        if (type.isInstance(v)) return type.cast(v);
        // For a view that is not a ViewGroup the loop never runs, because the instanceof check
        // fails before getChildCount is reached.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // A new order of qty units of the item, totalled, its screen left open
    private static InvoiceActivity order(AccountActivity account, String item, String qty) {
        // The fab acts on the current tab, so the invoice tab is selected first; confirm answers
        // the new-order question.
        account.tabHost.setCurrentTabByTag("invoice");
        account.findViewById(R.id.fab).performClick();
        confirm();
        InvoiceActivity invoice = next(account, InvoiceActivity.class);
        // Por cajas switches the item list. The search then leaves the item in the first row,
        // whose cantidad view opens a quantity dialog.
        tap(invoice, "Por cajas");
        search(invoice, item);
        ((RecyclerView) invoice.findViewById(R.id.invoice_det)).getChildAt(0).findViewWithTag("cantidad").performClick();
        // The quantity goes into the dialog's first EditText, and Recargar recomputes the totals
        // on screen.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(qty);
        confirm();
        tap(invoice, "Recargar");
        return invoice;
    }

    // A cash receipt of the first open cuota's balance, up to the save confirmation
    private static void receipt(AccountActivity account, String nota) {
        // Ticks the first cuota's checkbox on the cxc tab; the fab and confirm then start the
        // receipt screen for it.
        account.tabHost.setCurrentTabByTag("cxc");
        first(account.findViewById(R.id.cxc), CheckBox.class).performClick();
        account.findViewById(R.id.fab).performClick();
        confirm();
        RecaudacionActivity rec = next(account, RecaudacionActivity.class);
        // efectivo plus confirm records the cash payment. The final save click leaves a
        // confirmation open for the caller to answer.
        rec.findViewById(R.id.efectivo).performClick();
        confirm();
        ((TextView) rec.findViewById(R.id.nota)).setText(nota);
        rec.findViewById(R.id.fabSave).performClick();
    }

    // The device list that the print screen opens: a tap on the paired printer, or back
    private static void pickPrinter(PrintActivity print, boolean pick) {
        // Either row 0, the single paired PRN, is tapped, or back leaves without a pick. Either
        // way the list's result is handed to the print screen as the system would.
        DeviceListActivity list = next(print, DeviceListActivity.class);
        if (pick) shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        else list.onBackPressed();
        shadowOf(print).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    // The paired printer PRN, none connected yet (the connection lives in App, across screens and tests)
    private static BluetoothSocket pairedPrinter() throws IOException {
        // Clears the static connection left by an earlier test, so the print screen has to offer
        // the device list again.
        App.mService = null;
        App.setConnectedDevice(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PRN");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The print screen connects through this socket; callers redirect its output or close it
        // to make the connection fail.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    // An order of 3 ARROZ 2KG, sent; its screen then opens the print screen
    private static InvoiceActivity sentOrder(AccountActivity account) {
        // A long press on save sends the order. After the confirm, the invoice screen finishes and
        // has started the print screen.
        InvoiceActivity invoice = order(account, "ARROZ 2KG", "3");
        invoice.findViewById(R.id.fabSave).performLongClick();
        confirm();
        waitFor(invoice::isFinishing);
        return invoice;
    }

    private void printed(String... parts) throws Exception {
        // Each part must appear somewhere in the output, with the whole text as the failure
        // message. The buffer is then emptied so the next check sees only later output.
        String text = printer.toString("GBK");
        for (String part : parts) assertTrue(text, text.contains(part));
        printer.reset();
    }

    @Test
    public void printsTheSentOrderAndReceiptOnThePairedPrinter() throws Exception {
        // The print socket's chunks go into printer through the overridden write(byte[], int,
        // int).
        shadowOf(pairedPrinter()).setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) { printer.write(b, off, len); }
        });
        // The account screen of the customer found by name through the search.
        AccountActivity account = account(clients(ready()), "Pepe Almeida");

        // Sending the order opens the print screen; no printer picked, nothing prints
        PrintActivity print = next(sentOrder(account), PrintActivity.class);
        // Backing out of the list leaves nothing connected, so Imprimir only toasts and writes no
        // bytes.
        pickPrinter(print, false);
        tap(print, "Imprimir");
        assertEquals("No conectado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, printer.size());

        // The order's print button in the account, with the paired printer picked
        account.onWindowFocusChanged(true);
        first(account.findViewById(R.id.basket_buttonCtrl), Button.class).performClick();
        print = next(account, PrintActivity.class);
        pickPrinter(print, true);
        // The connection toast arrives asynchronously, so the test waits for it before printing.
        waitFor(() -> "Connected to PRN".equals(ShadowToast.getTextOfLatestToast()));
        tap(print, "Imprimir");
        // 48 dashes match the 80 mm width. The order line is 3 × 2.40 = 7.20 with no discount, and
        // serie and number are padded to 6 and 9 digits.
        String line = "\n" + Tools.repeat("-", 48) + "\n";  // 80 mm paper
        printed("FACTURA Nro. 001001-000000001\n", line + "ARROZ 2KG            3.00    2.40   0.00    7.20" + line,
                "TOTAL:      7.20\n");

        // A receipt sent from the account prints from its button on the connected printer
        receipt(account, "Cobro en efectivo");
        // Answers the receipt's save confirmation.
        confirm();
        account.onWindowFocusChanged(true);
        Supplier<Button> button = () -> first(account.findViewById(R.id.buttonCtrl), Button.class);
        // The first click on the receipt's button sends it. Once the label shows the printer sign,
        // the next click starts the print screen instead.
        button.get().performClick();  // 🔁
        confirm();
        waitFor(() -> button.get().getText().toString().contains("🖨"));
        // Earlier intents are dropped so next() finds the print screen. The printer stayed
        // connected in App, so that screen starts no device list.
        shadowOf(account).clearNextStartedActivities();
        button.get().performClick();
        print = next(account, PrintActivity.class);
        assertNull(shadowOf(print).getNextStartedActivity());
        tap(print, "Imprimir");
        // The whole open balance of 120.50 is paid in cash, leaving 0.00 on the cuota.
        printed("RECIBO DE COBRO Nro. 1\n", "EFECTIVO                                  120.50\n",
                "001-001-000005001/1              120.50     0.00" + line);

        // On vendedor2's 58 mm paper the whole reference prints, the amounts on the next line
        login("vendedor2", "clave2");
        button.get().performClick();
        tap(next(account, PrintActivity.class), "Imprimir");
        // The 19-character reference fills its own line, and 120.50 and 0.00 move to the line
        // below.
        printed("\n001-001-000005001/1\n                  120.50    0.00\n");
    }

    @Test
    public void printScreenWithoutAWorkingPrinterSaysSoAndOffersThePrinterAgain() throws Exception {
        // Closing the socket before anything connects makes every connection attempt fail.
        pairedPrinter().close();  // the printer does not answer
        AccountActivity account = account(clients(ready()), "Pepe Almeida");
        InvoiceActivity invoice = sentOrder(account);

        // On a phone without Bluetooth the print screen opens, says so, and prints nothing
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PrintActivity print = next(invoice, PrintActivity.class);
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        pickPrinter(print, false);
        tap(print, "Imprimir");
        assertEquals("No conectado", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // A printer that did not connect is offered again on the next visit
        account.onWindowFocusChanged(true);
        Runnable printButton = () -> first(account.findViewById(R.id.basket_buttonCtrl), Button.class).performClick();
        printButton.run();
        pickPrinter(next(account, PrintActivity.class), true);
        // The failed connection leaves nothing connected, so the next print button opens the
        // device list again, which pickPrinter needs.
        waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        printButton.run();
        pickPrinter(next(account, PrintActivity.class), false);
    }

    private static void pickDate(ReportActivity report, int field, int daysAgo) {
        // Clicking the field shows a DatePickerDialog once the looper runs. The date daysAgo days
        // back is set and accepted, and the final idle lets the report take it.
        report.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it passes straight through.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsListOrdersAndReceiptsBetweenThePickedDates() {
        ClientActivity clients = clients(ready());
        AccountActivity account = account(clients, "Pepe Almeida");
        InvoiceActivity invoice = order(account, "ARROZ 2KG", "3");
        // A plain click on save stores today's 7.20 order.
        invoice.findViewById(R.id.fabSave).performClick();
        confirm();
        // Plus today's cash receipt of the 120.50 balance.
        receipt(account, "Abono");
        confirm();
        // An order and a receipt of five days ago
        String before = Tools.getDate(Tools.dateAdd(new Date(), -5));
        db.getWritableDatabase().execSQL("insert into invoice (llave, idcustomer, idsalesman, fecha_ini, total)"
                + " values (1, 2, 1, ?, 50)", new Object[]{before});
        db.getWritableDatabase().execSQL("insert into recaudacion (llave, idcustomer, idsalesman, tiempo_ini, monto)"
                + " values (2, 2, 1, ?, 30)", new Object[]{before + " 09:15:00"});

        tap(clients, "Reporte");
        ReportActivity report = next(clients, ReportActivity.class);
        ViewGroup rows = report.findViewById(R.id.listRerpot);
        TextView total = report.findViewById(R.id.totalRpt);
        // With the default dates, only today's records count: 7.20 in orders and 120.50 in
        // receipts.
        tap(report, "Pedidos");
        assertEquals("7.20", total.getText().toString());
        tap(report, "Cobros");
        assertEquals("120.50", total.getText().toString());

        // From 7 days ago both orders count, 7.20 + 50 = 57.20 over 2 rows, and receipts become
        // 120.50 + 30 = 150.50.
        pickDate(report, R.id.fechaDesde, 7);
        tap(report, "Pedidos");
        assertEquals(2, rows.getChildCount());
        assertEquals("57.20", total.getText().toString());
        tap(report, "Cobros");
        assertEquals("150.50", total.getText().toString());
        // Ending 6 days ago leaves a range from 7 to 6 days back, which holds neither the
        // 5-day-old rows nor today's, so the list empties and the total reads 0.00.
        pickDate(report, R.id.fechaHasta, 6);
        tap(report, "Cobros");
        assertEquals(0, rows.getChildCount());
        assertEquals("0.00", total.getText().toString());

        tap(report, "Gráfico");
        // The chart page receives the picked range as period=from,to in its URL.
        String url = next(report, GhostWebActivity.class).getIntent().getStringExtra("url");
        assertTrue(url, url.contains("&period=" + Tools.getDate(Tools.dateAdd(new Date(), -7)) + "," + Tools.getDate(Tools.dateAdd(new Date(), -6)) + "&"));
    }

    @Test
    public void biButtonsOpenTheirPagesAfterPreparingThem() {
        Main_Activity main = login(USER, PASSWORD);
        tap(main, "BI");
        BI bi = next(main, BI.class);
        shadowOf(bi).clearNextStartedActivities();
        // The BI screen builds exactly two buttons into lContenedor.
        assertEquals(2, ((ViewGroup) bi.findViewById(R.id.lContenedor)).getChildCount());
        String view = "https://www.orders-portal.example/gs3/bi/bi_view.php?report=%s&site=prueba&login=admin";

        // Cobranza starts its page at once, with the cobros report in the view URL.
        tap(bi, "Cobranza");
        assertEquals(String.format(view, "cobros"), shadowOf(bi).getNextStartedActivity().getStringExtra("url"));

        // Its page opens once curli is fetched; a tap meanwhile is ignored
        find(bi.getWindow().getDecorView(), "Ventas por cliente").performClick();
        // This second tap comes while the first is still pending and starts nothing, as the final
        // null check shows.
        find(bi.getWindow().getDecorView(), "Cobranza").performClick();
        waitFor(() -> shadowOf(bi).peekNextStartedActivity() != null);
        // The intent the BI screen started is run, to check the page it loads.
        GhostWebActivity web = start(GhostWebActivity.class, shadowOf(bi).getNextStartedActivity());
        assertEquals(String.format(view, "ventas"), web(web).getLastLoadedUrl());
        assertNull(shadowOf(bi).getNextStartedActivity());
    }

    private static ShadowWebView web(GhostWebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.GhostWeb));
    }

    // What the page calls as VisualPlus.*
    private static GhostWebInterface page(GhostWebActivity web) {
        // The page's JavaScript sees this object as VisualPlus; the tests call its methods
        // directly, as the page would.
        return (GhostWebInterface) web(web).getJavascriptInterface("VisualPlus");
    }

    private static void returnResult(ActivityTask opener, GhostWebActivity web) {
        // The web screen must already be finishing. Its result code and data then go to the screen
        // that opened it, as the system would deliver them.
        assertTrue(web.isFinishing());
        shadowOf(opener).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    @Test
    public void webPagesAnswerTheScreenThatOpenedThem() {
        AccountActivity account = account(clients(ready()), "Pepe Almeida");
        // A long press on fabEditClient opens the location page; the back key finishes it without
        // an answer.
        account.findViewById(R.id.fabEditClient).performLongClick();
        GhostWebActivity web = next(account, GhostWebActivity.class);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnResult(account, web);  // backed out: no answer
        account.findViewById(R.id.fabEditClient).performLongClick();
        web = next(account, GhostWebActivity.class);
        assertTrue(web(web).getLastLoadedUrl().startsWith("https://orderportal.example/gs3/tools/location/?position="));
        // The page hands back a position through location(), and the account's toast echoes it,
        // which shows the result arrived.
        page(web).location("-0.1807,-78.4884");
        returnResult(account, web);
        assertEquals("location -0.1807,-78.4884", ShadowToast.getTextOfLatestToast());

        InvoiceActivity invoice = order(account, "ARROZ 2KG", "1");
        tap(invoice, "Galería");
        web = next(invoice, GhostWebActivity.class);
        // The gallery page answers through call_back, and the order screen echoes the value in a
        // toast.
        page(web).call_back("15|2");
        returnResult(invoice, web);
        assertEquals("gallery 15|2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageStaysOnItsSiteAndSavesFilesOnlyInsideExternalStorage() throws Exception {
        GhostWebActivity web = start(GhostWebActivity.class, new Intent().putExtra("url", "https://www.orders.example/").putExtra("title", "BI"));
        File storage = Environment.getExternalStorageDirectory(), saved = new File(storage, "reporte.txt");
        // saveFile writes the file into external storage, where its contents must read back as the
        // asserted text, then starts a viewer intent on the file's Uri.
        page(web).saveFile("aG9sYQ==", "reporte.txt");
        assertEquals("hola", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(Uri.fromFile(saved), shadowOf(web).getNextStartedActivity().getData());

        // A name that climbs out with ../ is refused with an error toast, and nothing appears in
        // the parent directory.
        page(web).saveFile("aG9sYQ==", "../fuera.txt");
        assertEquals("Error al guardar", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storage.getParentFile(), "fuera.txt").exists());

        // Links on the page's own host load inside the web view. Any other host returns true and
        // is handed to an outside activity with its Uri.
        WebViewClient client = web(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(null, "https://www.orders.example/ventas"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(web).getNextStartedActivity().getData());
    }

    private static void fix(ShadowLocationManager gps, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current time, and the idle delivers it to the registered listeners.
        l.setTime(System.currentTimeMillis());
        gps.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowLocationManager gps(boolean on) {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // The network provider is always switched off, so any fix can come only from GPS, and only
        // when on is true.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return gps;
    }

    @Test
    public void newOrderAndReceiptStoreTheGpsFix() {
        // With fine location granted, a fix delivered while the new-order confirmation is showing
        // is stored on the new invoice row.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = gps(true);
        AccountActivity account = account(clients(ready()), "Pepe Almeida");

        account.tabHost.setCurrentTabByTag("invoice");
        account.findViewById(R.id.fab).performClick();
        fix(gps, -0.180712, -78.488433);
        confirm();
        next(account, InvoiceActivity.class);
        // The coordinates are joined in SQL and read back with their digits unchanged.
        assertEquals("-0.180712 -78.488433", db.getString("select latitude||' '||longitude as p from invoice", "p"));

        receipt(account, "Abono");
        // The same for a receipt: the fix arrives before its save confirmation is answered.
        fix(gps, -0.201, -78.492);
        confirm();
        assertEquals("-0.201 -78.492", db.getString("select latitude||' '||longitude as p from recaudacion", "p"));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());  // each fix ends its request

        // Without the permission nothing is asked of the GPS
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        account.tabHost.setCurrentTabByTag("invoice");
        account.findViewById(R.id.fab).performClick();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withLocationOffANewOrderAsksToTurnItOn() {
        // GPS off and network off leave no location source at all.
        gps(false);
        AccountActivity account = account(clients(ready()), "Pepe Almeida");
        shadowOf(account).clearNextStartedActivities();
        account.tabHost.setCurrentTabByTag("invoice");
        account.findViewById(R.id.fab).performClick();
        // It shows under the new order's confirmation
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog ask = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Su ubicación esta desactivada.\npor favor active su ubicación usa esta app",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog starts the system's location settings screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(account).getNextStartedActivity().getAction());
    }
}
