/*
 * Drives the print screen against an in-memory printer. It checks the exact text sent for an order
 * and for a collection receipt on both paper widths, and that nothing goes out without a
 * connection. Setup builds the needed SQLite tables from the schema file, fills them with one
 * order and one receipt, and pairs a single Robolectric Bluetooth device whose socket writes into
 * a byte buffer. open() connects through the device list. print() then sets the paper type and
 * document key in UserClass and App, empties the buffer, prints and checks the width of every
 * line.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Every byte the print screen writes to the socket lands here; print() empties it before each
     * printout and reads it back as GBK.
     */
    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
    /**
     * Kept as a field so the failing-connection test can close it before the print screen tries to
     * connect.
     */
    private BluetoothSocket socket;

    // The printer connection lives in App, across screens and tests
    @Before @After
    public void disconnect() {
        // These are static, so clearing them both before and after each test makes every test
        // start with no printer service and no connected device.
        App.mService = null;
        App.setConnectedDevice(false);
    }

    @Before
    public void setUp() throws Exception {
        // Comment lines are stripped before the text is split on semicolons. Only the IF NOT
        // EXISTS statements for the eight tables the printouts read are run.
        HelperDB db = new HelperDB(RuntimeEnvironment.getApplication());
        // The tables as the server hands them to the phone
        for (String sql : new String(Files.readAllBytes(Paths.get("stubs/schema.sql")), "UTF-8")
                .replaceAll("(?m)^--.*$", "").split(";"))
            if (sql.matches("(?s).*EXISTS (invoice|invoicedet|recaudacion|recaudaciondet|customer|cxc|item|catalogo) .*"))
                db.sqlexec(sql);
        // Order key 101: serie 1001 and number 42 print padded to 001001-000000042. The subtotal
        // 27 is 12 × 2.50 less 10 percent, and 3.24 of tax brings it to 30.24.
        insert(db, "invoice", "llave,tipo,serie,numdoc,fecha_ini,hora_ini,cliente,address,subtx,iva,total,nota",
                "[101,0,1001,42,'2024-05-10','10:22','JUAN PEREZ','Av. Amazonas N34-12 y Colon',27,3.24,30.24,'Entregar el lunes']");
        // The second line has promocion 1 and a 100 percent discount, so it prints with a (PROMO)
        // prefix and 0.00.
        insert(db, "invoicedet", "llave,orden,iditem,precio,pdesc,cantidad,total,promocion",
                "[101,1,1,2.5,10,12,30.24,0],[101,2,2,1.2,100,1,0,1]");
        insert(db, "item", "id,name", "[1,'ACEITE GIRASOL 1L'],[2,'ARROZ 2KG']");
        insert(db, "customer", "id,name", "[7,'JUAN PEREZ']");
        // Receipt 202 holds two payments: 100 of type 3, printed as EFECTIVO, and 50 of type 1
        // with bank id 5, whose name matches the catalogo row with idsource 5.
        insert(db, "recaudacion", "llave,idcustomer,recibo_nro,nota,idtipopago,monto,referencia,idbanco,cuenta_nro",
                "[202,7,15,'Abono',3,100,'',0,''],[202,7,15,'Abono',1,50,'1234',5,'998877']");
        insert(db, "catalogo", "tipo,idsource,name", "[10,5,'BANCO PICHINCHA']");
        insert(db, "cxc", "idcuota,referencia", "[9,'001-001-000123']");
        // Its one cuota line pairs the cxc reference of cuota id 9 with cuota number 1, printed as
        // reference/1, with amount 150 and balance 30.
        insert(db, "recaudaciondet", "llave,idcuota,cuota,monto,saldo", "[202,9,1,150,30]");
        // The company name put after App is built is the centred header that the order test
        // expects right after the printer's opening bytes.
        new App(RuntimeEnvironment.getApplication());
        App.put(App.cbRazonSocial, "DISTRIBUIDORA DEMO S.A.");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The single bonded device PRN is row 0 of the paired list that open() taps, and the
        // connection toast names it.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PRN");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The print screen connects through this socket; its output stream copies each written
        // chunk into printer instead of a pipe.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) { printer.write(b, off, len); }
        });
    }

    /**
     * Wraps the column names and the bracketed rows into the {campos:[...],data:[...]} text that
     * handleTable takes for a set insert; data holds one [...] group per row, with values in
     * campos order.
     */
    private static void insert(HelperDB db, String table, String campos, String data) {
        db.handleTable(HelperDB.TABLE_INSERT_SET, table, "{campos:[" + campos + "],data:[" + data + "]}");
    }

    // The print screen, with the printer picked from the paired devices
    private PrintActivity open() {
        // Opening the print screen starts the device list first. Tapping row 0 and handing the
        // list's result back to the print screen starts the connection.
        PrintActivity print = Jobs.start(PrintActivity.class, null);
        DeviceListActivity list = Jobs.next(print, DeviceListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        shadowOf(print).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The connection finishes asynchronously, so this waits until it leaves CONNECTING, either
        // connected or failed. It then idles the main looper so the resulting toast is shown
        // before callers read it.
        Jobs.waitFor(() -> App.mService.getState() != BluetoothService.STATE_CONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        return print;
    }

    private String print(PrintActivity print, int tipoPrn, String tipo, String llave) throws Exception {
        // tipo_prn 1 means 32-column paper and any other value means 48 columns, as the width
        // check below assumes; App.tipoPrint and App.llavePrint pick the document kind and its
        // key.
        UserClass.set("{tipo_prn:" + tipoPrn + "}");
        App.tipoPrint = tipo;
        App.llavePrint = llave;
        // Emptied first so the returned text holds only this printout.
        printer.reset();
        print.print(null);
        String text = printer.toString("GBK");
        // Any line over 32 columns (tipo 1) or 48 columns fails, with the line itself as the
        // message.
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= (tipoPrn == 1 ? 32 : 48));
        return text;
    }

    @Test
    public void printsOrderAndReceiptForThePaperWidth() throws Exception {
        PrintActivity print = open();
        assertEquals("Connected to PRN", ShadowToast.getTextOfLatestToast());

        String order = print(print, 1, "basket", "101");
        // Worked example: "Dir.: " plus the address is 33 characters, one over 32, so the last
        // word wraps onto its own line.
        assertTrue(order.startsWith("\u001b@    DISTRIBUIDORA DEMO S.A.\n--------------------------------\n"
                + "PEDIDO Nro. 001001-000000042\nFecha: 2024-05-10 10:22\nCliente: JUAN PEREZ\nDir.: Av. Amazonas N34-12 y\nColon\n"));
        // On 32 columns the fields, 8, 2, 8, 7 and 7 characters wide, fill the line exactly:
        // quantity, x, price, discount percent and total.
        assertTrue(order.contains("\nACEITE GIRASOL 1L\n   12.00 x    2.50  10.00  30.24\n"
                + "(PROMO) ARROZ 2KG\n    1.00 x    1.20 100.00   0.00\n"));
        assertTrue(order.endsWith("\n                TOTAL:     30.24\nNota: Entregar el lunes\n\n\n\n"));
        order = print(print, 2, "basket", "101");
        // On 48 columns the 17-character name leads, and the four amounts, 8, 8, 7 and 8 wide,
        // fill the remaining 31.
        assertTrue(order.contains("\nACEITE GIRASOL 1L   12.00    2.50  10.00   30.24\n"
                + "(PROMO) ARROZ 2KG    1.00    1.20 100.00    0.00\n"));

        String receipt = print(print, 1, "cobro", "202");
        assertTrue(receipt.contains("\nRECIBO DE COBRO Nro. 15\nCliente: JUAN PEREZ\n"));
        // The two payments of 100 and 50 match the 150.00 total checked below.
        assertTrue(receipt.contains("\nEFECTIVO                  100.00\nCH 1234                    50.00\n"
                + "BANCO PICHINCHA Cta. 998877\n"));
        // On 32 columns the reference gets its own line, and the amount and balance follow on the
        // next.
        assertTrue(receipt.contains("\n001-001-000123/1\n                  150.00   30.00\n"));
        assertTrue(receipt.endsWith("\n                TOTAL:    150.00\nNota: Abono\n\n\n\n"));
    }

    @Test
    public void printsNothingWhenThePrinterIsNotConnected() throws Exception {
        // Closing the socket first makes the connection attempt fail, so open() returns with no
        // connected printer.
        socket.close();
        PrintActivity print = open();
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());

        assertEquals("", print(print, 1, "basket", "101"));
        assertEquals("No conectado", ShadowToast.getTextOfLatestToast());
        // Exactly two toasts: the failed connection and the refusal to print.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
