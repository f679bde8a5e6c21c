package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
    private ShadowBluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        App.mService = null;
        App.setConnectedDevice(false);
        HelperDB db = new HelperDB(RuntimeEnvironment.getApplication());
        // The tables that the server hands to the phone
        for (String sql : new String(Files.readAllBytes(Paths.get("stubs/schema.sql")), "UTF-8")
                .replaceAll("(?m)^--.*$", "").split(";"))
            if (sql.matches("(?s).*EXISTS (invoice|invoicedet|recaudacion|recaudaciondet|customer|cxc|item|catalogo) .*"))
                db.sqlexec(sql);
        insert(db, "invoice", "llave,tipo,serie,numdoc,fecha_ini,hora_ini,cliente,ruc,address,subtx,subt0,iva,total,nota",
                "[101,0,1001,42,'2024-05-10','10:22','JUAN PEREZ','1712345678','Av. Amazonas N34-12 y Colon',27,0,3.24,30.24,'Entregar el lunes']");
        insert(db, "invoicedet", "llave,orden,iditem,precio,pdesc,cantidad,total,promocion",
                "[101,1,1,2.5,10,12,30.24,0],[101,2,2,1.2,100,1,0,1]");
        insert(db, "item", "id,name", "[1,'ACEITE GIRASOL 1L'],[2,'ARROZ 2KG']");
        insert(db, "customer", "id,name,ruc", "[7,'JUAN PEREZ','1712345678']");
        insert(db, "recaudacion", "llave,idcustomer,tiempo_ini,recibo_nro,nota,idtipopago,monto,referencia,idbanco,cuenta_nro",
                "[202,7,'2024-05-11 09:15:00',15,'Abono',3,100,'',0,''],[202,7,'2024-05-11 09:15:00',15,'Abono',1,50,'1234',5,'998877']");
        insert(db, "catalogo", "tipo,idsource,name", "[10,5,'BANCO PICHINCHA']");
        insert(db, "cxc", "idcuota,referencia,cuota", "[9,'001-001-000123',1]");
        insert(db, "recaudaciondet", "llave,idcuota,cuota,monto,saldo", "[202,9,1,150,30]");
        new App(RuntimeEnvironment.getApplication());
        App.put(App.cbRazonSocial, "DISTRIBUIDORA DEMO S.A.");

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PRN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) { printer.write(b, off, len); }
        });
    }

    private static void insert(HelperDB db, String table, String campos, String data) {
        db.handleTable(HelperDB.TABLE_INSERT_SET, table, "{campos:[" + campos + "],data:[" + data + "]}");
    }

    // The print screen, with the printer picked from the paired devices
    private PrintActivity open() throws Exception {
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
        Intent pick = shadowOf(print).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        shadowOf(print).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        for (int i = 0; i < 500 && App.mService.getState() == 2; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return print;
    }

    private String print(PrintActivity print, int tipoPrn, String tipo, String llave) throws Exception {
        UserClass.set("{\"tipo_prn\":" + tipoPrn + "}");
        App.tipoPrint = tipo;
        App.llavePrint = llave;
        printer.reset();
        print.print(null);
        String text = printer.toString("GBK");
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= (tipoPrn == 1 ? 32 : 48));
        return text;
    }

    @Test
    public void printsOrderAndReceiptForThePaperWidth() throws Exception {
        PrintActivity print = open();
        assertEquals("Connected to PRN", ShadowToast.getTextOfLatestToast());

        String order = print(print, 1, "basket", "101");
        assertTrue(order.startsWith("\u001b@    DISTRIBUIDORA DEMO S.A.\n"));
        assertTrue(order.contains("\nPEDIDO Nro. 001001-000000042\n"));
        assertTrue(order.contains("\nDir.: Av. Amazonas N34-12 y\nColon\n"));
        assertTrue(order.contains("\nACEITE GIRASOL 1L\n   12.00 x    2.50  10.00  30.24\n"
                + "(PROMO) ARROZ 2KG\n    1.00 x    1.20 100.00   0.00\n"));
        assertTrue(order.endsWith("\n                TOTAL:     30.24\nNota: Entregar el lunes\n\n\n\n"));
        order = print(print, 2, "basket", "101");
        assertTrue(order.contains("\nACEITE GIRASOL 1L   12.00    2.50  10.00   30.24\n"
                + "(PROMO) ARROZ 2KG    1.00    1.20 100.00    0.00\n"));

        String receipt = print(print, 1, "cobro", "202");
        assertTrue(receipt.contains("\nRECIBO DE COBRO Nro. 15\n"));
        assertTrue(receipt.contains("\nEFECTIVO                  100.00\nCH 1234                    50.00\n"
                + "BANCO PICHINCHA Cta. 998877\n"));
        assertTrue(receipt.contains("\n001-001-000123/1  150.00   30.00\n"));
        assertTrue(receipt.contains("\n                TOTAL:    150.00\nNota: Abono\n"));
    }

    @Test
    public void printsNothingWhenThePrinterIsNotConnected() throws Exception {
        socket.setConnectException(new IOException("apagada"));
        PrintActivity print = open();
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());

        assertEquals("", print(print, 1, "basket", "101"));
        assertEquals("No conectado", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
