/*
 * Runs SQL entries read through HelperXML against a fresh in-memory SQLite database built from
 * stubs/schema.sql, and checks the values and column names they produce. Each test inserts a few
 * rows and executes an update entry with its placeholder (_llave_, _cond_ or _where_) replaced. It
 * then reads the result back through a select entry joined with a where clause. The last test also
 * fills the JSON templates of url_query.xml and parses them.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQL of sql.xml run on the tables that the server stand-in hands to the phone. */
@RunWith(RobolectricTestRunner.class)
public class HelperXMLTest {
    /**
     * Recreated in setUp and closed in tearDown, so rows never carry over from one test to the
     * next.
     */
    private SQLiteDatabase db;
    private HelperXML xml;

    @Before
    public void setUp() throws Exception {
        xml = new HelperXML(RuntimeEnvironment.getApplication());
        // A null path gives an in-memory database, so nothing is left on disk between runs.
        db = SQLiteDatabase.create(null);
        String schema = new String(Files.readAllBytes(Paths.get("stubs/schema.sql")), StandardCharsets.UTF_8);
        // The "--" comments are stripped before splitting on ";", so a semicolon inside a comment
        // cannot cut a statement and a comment-only chunk becomes blank and is skipped; the split
        // also requires that no statement body itself contains a semicolon.
        for (String sql : schema.replaceAll("--[^\n]*", "").split(";"))
            if (!sql.trim().isEmpty()) db.execSQL(sql);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Adds one line of order llave for item 1; descunit goes into the SQL verbatim, so it must be
     * a numeric literal, and subtotal starts null so that only the entry under test fills it.
     */
    private void line(int llave, double cantidad, double precio, String descunit, int piva) {
        db.execSQL("insert into invoicedet (llave, iditem, cantidad, precio, descunit, piva, subtotal) values ("
                + llave + ", 1, " + cantidad + ", " + precio + ", " + descunit + ", " + piva + ", null)");
    }

    /**
     * The where clause is combined with the entry's SQL by HelperDB.sqlBuild; the assertion,
     * labelled with the key, requires at least one row and leaves the cursor on the first.
     */
    private Cursor query(String key, String where) {
        Cursor c = db.rawQuery(HelperDB.sqlBuild(xml.getValue(key), where), null);
        assertTrue(key, c.moveToFirst());
        return c;
    }

    /**
     * getColumnIndex gives -1 for a column the query does not return, so each name must be
     * present.
     */
    private static void assertColumns(Cursor c, String... names) {
        for (String name : names) assertTrue(name, c.getColumnIndex(name) >= 0);
    }

    @Test
    public void computeAllTotalsAnOrderWithTaxedAndUntaxedLines() {
        // Order 8 has its own 100-unit line, so the figures below prove that compute_all reads
        // only the lines of llave 7.
        db.execSQL("insert into invoice (llave, idsalesman) values (7, 1), (8, 1)");
        db.execSQL("insert into salesman (id, name) values (1, 'Juan')");
        line(7, 2, 10, "1", 12);   // 18.00 taxed
        line(7, 3, 5, "0", 0);     // 15.00 untaxed
        line(7, 1, 1, "0.99", 12); // gift, 0.01 taxed
        line(8, 100, 1, "0", 0);
        db.execSQL(xml.getValue("compute_all").replace("_llave_", "7"));
        Cursor c = query("invoice", "where llave=7");
        // subtx is 18 + 0.01, iva is 12% of 18.01 = 2.1612 rounded to 2.16, and total is 18.01 +
        // 15 + 2.16 = 35.17; n_cant adds 2 + 3 + 1 units.
        assertEquals(18.01, c.getDouble(c.getColumnIndex("subtx")), 0.001);
        assertEquals(15.0, c.getDouble(c.getColumnIndex("subt0")), 0.001);
        assertEquals(2.16, c.getDouble(c.getColumnIndex("iva")), 0.001);
        assertEquals(35.17, c.getDouble(c.getColumnIndex("total")), 0.001);
        assertEquals(3, c.getInt(c.getColumnIndex("n_rows")));
        assertEquals(6, c.getInt(c.getColumnIndex("n_cant")));
        assertEquals("Juan", c.getString(c.getColumnIndex("salesman")));
        // The test also fails if M.put throws on this row.
        M.put(c, M.d_fields_invoice);
    }

    @Test
    public void updateCountsFillsPendingSentAndReceivableFigures() {
        db.execSQL("insert into customer (id, name) values (1, 'A'), (2, 'B')");
        db.execSQL("update customer set m_cxc = 5 where id = 2");
        db.execSQL("insert into invoice (idcustomer, sincronizado, total) values (1, 0, 10), (1, 1, 5), (1, 0, 0)");
        db.execSQL("insert into recaudacion (llave, idcustomer, sincronizado) values (50, 1, 0), (50, 1, 0), (51, 1, 2), (52, 1, 1)");
        db.execSQL("insert into cxc (idcuota, idcustomer, saldo, recmovil) values (1, 1, 100, 30), (2, 1, 20, 25), (3, 2, 40, 0)");
        String sql = xml.getValue("update_counts");
        db.execSQL(sql.replace("_cond_", "where id=1"));
        Cursor c = query("customer", "where id=1");
        assertEquals(3, c.getInt(c.getColumnIndex("m_pendiente")));
        assertEquals(2, c.getInt(c.getColumnIndex("m_visitado")));
        // 70 is cuota 1's saldo 100 minus recmovil 30; cuota 2, whose recmovil 25 exceeds its
        // saldo 20, adds nothing, so a plain sum of saldo minus recmovil (65) would fail.
        assertEquals(70.0, c.getDouble(c.getColumnIndex("m_cxc")), 0.001);
        // Customer 2 keeps the 5 set by hand because _cond_ limited the update to id 1; c's column
        // index is reused since both cursors come from the same entry.
        assertEquals(5.0, query("customer", "where id=2").getDouble(c.getColumnIndex("m_cxc")), 0.001);
        // With an empty _cond_, every customer is updated, and customer 2 gets the saldo of 40
        // from its one cuota.
        db.execSQL(sql.replace("_cond_", ""));
        assertEquals(40.0, query("customer", "where id=2").getDouble(c.getColumnIndex("m_cxc")), 0.001);
        // The row is also handed to ClassCustomer.set, so the test fails if that call throws on
        // these columns.
        ClassCustomer.set(c);
    }

    @Test
    public void otherEntriesRunAndGiveTheColumnsTheirCallersRead() throws Exception {
        db.execSQL("insert into item (id, name, partnumber, stock) values (1, 'AGUA', 'AG', 10), (2, 'SAL', 'SL', 5)");
        db.execSQL("insert into invoice (llave, fecha_ini) values (7, '2026-05-02')");
        db.execSQL("insert into meta_item (iditem, periodo) values (1, '2026-05')");
        line(7, 4, 1, "0", 0);
        // update_venta takes no placeholder; the 4 units of the order's only line must then appear
        // as ventas of item 1 in item_list.
        db.execSQL(xml.getValue("update_venta"));
        db.execSQL(xml.getValue("update_stock").replace("_where_", " where id=1"));
        // The where clause uses the alias i and a partnumber test.
        Cursor c = query("item_list", " where i.id = 1 or i.partnumber='1' ");
        assertEquals(4.0, c.getDouble(c.getColumnIndex("ventas")), 0.001);
        assertColumns(c, "id", "name", "partnumber", "stock", "iva", "uc", "unidad", "cubicaje", "pvp1", "pvp5", "porcdesc1", "porcdesc5");
        assertColumns(query("invoiceLocation", "where llave=7"), "nota", "total", "claveacceso", "longitude", "latitude", "numdoc");
        assertColumns(query("invoicedet", "where id=1"), "id", "llave", "orden", "iditem", "pvp", "precio", "piva", "iva", "pdesc",
                "descunit", "cantidad", "uc", "unds", "caja", "unidad", "cubicaje", "subtotal", "total", "promocion");
        // Invoice 7 is the only order, so after invoice_delete with _llave_ 7 the table must be
        // empty.
        db.execSQL(xml.getValue("invoice_delete").replace("_llave_", "7"));
        assertEquals(0, db.rawQuery("select * from invoice", null).getCount());

        // A second HelperXML reads the query entries of url_query.xml; maker_cab gets a length of
        // 2 and two copies of maker_row joined by a comma, and each template, once @lat, @lng and
        // @value are replaced, must parse as a JSON object with a data key.
        HelperXML url = new HelperXML(RuntimeEnvironment.getApplication(), "url_query.xml", "query");
        String row = url.getValue("maker_row").replace("@id", "0");
        String cab = url.getValue("maker_cab").replace("@length", "2").replace("@data", row + "," + row);
        for (String json : new String[] {cab, url.getValue("rmap")})
            assertTrue(new JSONObject(json.replace("@lat", "1").replace("@lng", "2").replace("@value", "0")).has("data"));
    }
}
