/*
 * Drives the order screens through the Jobs helpers after a login and full download, then builds
 * orders directly with InvoiceControler to check promotions, line arithmetic, numbering and
 * deletion on the downloaded catalogue. Screen tests find rows by the exact text the list shows
 * and read totals from line2. Rule tests give each order a fresh llave through
 * InvoiceClass.setLlave and read invoice and invoicedet back by that key. InvoiceClass's llave,
 * ClassCustomer's row and App.porcajas are static state shared by helpers, screens and tests;
 * porcajas is put back after each test.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmetro.com.visualplus.Jobs.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Taking an order (search, quantity and discount dialogs, promotions, note, save,
 * send, delete) and the order line form, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OrderJobsTest {
    /**
     * Built on the application context, so they read the same database the screens and downloads
     * write; invoice() reads back what the screens saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final HelperDB db = new HelperDB(app);
    private final HelperXML xml = new HelperXML(app);

    /**
     * Tapping "Por cajas" turns the static App.porcajas off, and the value outlives the test, so
     * each test ends by turning it back on.
     */
    @After
    public void porCajasBackOn() {
        App.porcajas = true;
    }

    /**
     * Searches depth first, with the root included, and returns null when no view of the type
     * exists.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Sets the query without submitting it; idling the looper lets the list filter before the next
     * lookup.
     */
    private static void search(Activity screen, String text) {
        first(screen.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows this text. */
    private static View row(Activity screen, String text) {
        // Finds the text inside the list, then climbs to the view whose parent is the
        // RecyclerView, which is the whole row; the result is null when no row shows the text, and
        // the assertNull checks rely on that.
        View v = find(first(screen.getWindow().getDecorView(), RecyclerView.class), text);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input dialog on top and accepts it. */
    private static void answer(String text) {
        // The first EditText of the latest dialog gets the text before the positive button accepts
        // it.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        confirm();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /** Configures the phone (sequence 41, site settings with the RUC), then logs in and downloads. */
    private Main_Activity phone() {
        // Configuration follows the download; sequence 41 makes the next sent order number 42, and
        // Guardar is tapped only once the validation toast has shown, since validation finishes on
        // the looper.
        Main_Activity main = ready();
        ConfigActivity config = start(ConfigActivity.class, new Intent());
        ((TextView) config.findViewById(R.id.seq)).setText("41");
        tap(config, "Validar sitio");
        waitFor(() -> "Movil configurado correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        tap(config, "Guardar");
        return main;
    }

    /** The customer row that the customer list hands on. */
    private void customer(int id) {
        // Loads the row through the same customer entry and hands it to ClassCustomer, as the
        // customer list would.
        Cursor c = db.getCursor(xml.getValue("customer"), "where id=" + id);
        c.moveToFirst();
        ClassCustomer.set(c);
    }

    /** Opens the order screen as AccountActivity does for the customer (0: the one already set). */
    private ActivityController<InvoiceActivity> order(int customer, String action) {
        // A customer of 0 keeps the row already set in ClassCustomer, which lets a saved order be
        // reopened with "edit".
        if (customer > 0) customer(customer);
        return Robolectric.buildActivity(InvoiceActivity.class, new Intent().putExtra("action", action)).setup();
    }

    /**
     * Reads a column of the order whose llave InvoiceClass holds; an empty string comes back when
     * that order no longer exists, as the deletion test asserts.
     */
    private String invoice(String column) {
        return db.getString("select " + column + " from invoice where llave=" + InvoiceClass.getLlave(), column);
    }

    private void send(InvoiceActivity inv, String reply) {
        // Clearing toasts first keeps an earlier identical reply from satisfying the wait at once;
        // a long click on save asks to send, and the confirmation starts it.
        ShadowToast.reset();
        inv.findViewById(R.id.fabSave).performLongClick();
        confirm();
        waitFor(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void orderIsTakenFromTheCustomerListWithPromotionsNotedSavedAndSent() {
        Main_Activity main = phone();
        tap(main, "Clientes");
        ClientActivity clients = next(main, ClientActivity.class);
        search(clients, "Pepe");
        row(clients, "Pepe Almeida").performClick();
        AccountActivity account = next(clients, AccountActivity.class);
        account.tabHost.setCurrentTabByTag("invoice"); // the "Pedidos" tab
        account.findViewById(R.id.fab).performClick();
        // The fab's dialog is accepted before the order screen is started.
        confirm();
        InvoiceActivity inv = next(account, InvoiceActivity.class);
        // With box mode off, the quantities typed below count units rather than boxes.
        tap(inv, "Por cajas");
        assertFalse(App.porcajas);

        search(inv, "GC1L");
        // The row shows name, box size 12, stock 240 as 20 boxes and 0 units, and the unit price
        // 1.008.
        click(row(inv, "*GASEOSA COLA 1L (GC1L) x12\nStock 240 (20:0) pvp $ 1.008 BOT"), R.id.cantidad);
        answer("48");
        tap(inv, "Recargar");
        // At 48 units, which is four boxes, Recargar adds a gift line of 2 VPROMO; 48 × 1.008 =
        // 48.384 shows as $ 48.4.
        View gift = row(inv, "*VASO TERMICO PROMOCIONAL (VPROMO)");
        assertEquals("2.0", ((TextView) gift.findViewById(R.id.cantidad)).getText().toString());
        assertEquals("$ 48.4", text(inv, R.id.line2));

        click(row(inv, "*GASEOSA COLA 1L (GC1L)"), R.id.cantidad);
        answer("12");
        // Down to 12 units, which is one box, the gift line goes away and 12 × 1.008 = 12.096
        // shows as $ 12.1.
        tap(inv, "Recargar");
        assertNull(row(inv, "*VASO TERMICO PROMOCIONAL (VPROMO)"));
        assertEquals("$ 12.1", text(inv, R.id.line2));

        click(row(inv, "*GASEOSA COLA 1L (GC1L)"), R.id.pdesc);
        answer("10");
        // A window focus change, as the closing dialog would raise, comes before line2 is read;
        // 10% off 12.096 is 10.8864, shown as 10.89.
        inv.onWindowFocusChanged(true);
        assertEquals("10.89", ((TextView) row(inv, "*GASEOSA COLA 1L (GC1L)").findViewById(R.id.total)).getText().toString());
        assertEquals("$ 10.89", text(inv, R.id.line2));

        search(inv, "arroz");
        click(row(inv, "ARROZ 2KG (AR2K) x10\nStock 200 (20:0) pvp $ 2.4 FUN"), R.id.cantidad);
        answer("5");
        // Clearing the search lists the order's lines again; the rice row's invoice_action, once
        // confirmed, removes its line, and the total returns to the cola's 12.1.
        search(inv, "");
        row(inv, "ARROZ 2KG (AR2K)").findViewWithTag("invoice_action").performClick();
        confirm();
        assertNull(row(inv, "ARROZ 2KG (AR2K)"));
        assertEquals("$ 12.1", text(inv, R.id.line2));

        // The info fab takes the note; the save dialog then opens prefilled with it, and accepting
        // it closes the screen.
        inv.findViewById(R.id.fabInfo).performClick();
        answer("Entregar el lunes");
        inv.findViewById(R.id.fabSave).performClick();
        assertEquals("Entregar el lunes", first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        confirm();
        assertTrue(inv.isFinishing());

        // Reopened for editing with the customer and llave still set, the order shows its saved
        // line again.
        InvoiceActivity again = order(0, "edit").get();
        assertNotNull(row(again, "*GASEOSA COLA 1L (GC1L)"));
        tap(again, "Galería");
        ShadowActivity.IntentForResult web = shadowOf(again).getNextStartedActivityForResult();
        // Galería starts GhostWebActivity for a result with request code 2.
        assertEquals(GhostWebActivity.class.getName() + " 2", web.intent.getComponent().getClassName() + " " + web.requestCode);
        send(again, "Transmisión Satisfactoria.");
        // The stored order is marked sincronizado 1 and keeps its note and total, and sending then
        // opens PrintActivity.
        assertEquals("1", invoice("sincronizado"));
        assertEquals("Entregar el lunes", invoice("nota"));
        assertEquals("12.1", invoice("total"));
        assertEquals(PrintActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lineFormSetsBoxesUnitsPriceLevelAndDiscountShowsThePictureAndDeletes() {
        phone();
        InvoiceActivity inv = order(1, "new").get();
        search(inv, "GC1L");
        click(row(inv, "*GASEOSA COLA 1L (GC1L) x12\nStock 240 (20:0) pvp $ 1.008 BOT"), R.id.cantidad);
        InvoiceDetForm form = next(inv, InvoiceDetForm.class);
        View f = form.findViewById(R.id.edit_form);
        assertEquals("A 1.008", ((TextView) f.findViewWithTag("pvpA")).getText().toString());
        // Each group of keypad tags is pressed before the total is read: bCaja, 1, 2 enter 12
        // boxes, 144 × 1.008 = 145.152; bDel drops the 2, leaving one box at 12.096; bUnds, 6 add
        // six units, 18 × 1.008 = 18.144; pvpB reprices those 18 at level B.
        String[][] keys = {{"bCaja", "b1", "b2"}, {"bDel"}, {"bUnds", "b6"}, {"pvpB"}};
        String[] totals = {"145.15", "12.1", "18.14", "17.54"};
        for (int k = 0; k < keys.length; k++) {
            for (String key : keys[k]) f.findViewWithTag(key).performClick();
            assertEquals("Total $ " + totals[k], ((TextView) f.findViewWithTag("txtTotal")).getText().toString());
        }
        // The quantity reads boxes:units, so 1:6 is one box of 12 plus six units, 18 in all.
        assertEquals("1:6", ((TextView) f.findViewWithTag("cantidad")).getText().toString());
        assertEquals("PVP B", ((TextView) f.findViewWithTag("bPvp")).getText().toString());
        f.findViewWithTag("bDesc").performClick();
        answer("10");
        assertEquals("Total $ 15.78", ((TextView) f.findViewWithTag("txtTotal")).getText().toString());

        // downloadImg loads the item picture in the background; the looper runs until the
        // ImageView has a drawable, whose width must be 64 pixels.
        form.downloadImg(null);
        ImageView picture = form.findViewById(R.id.main_img);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // Saving closes the form, and the list row shows 18 units with the discounted total; line2
        // follows after the focus change.
        form.findViewById(R.id.fabSave).performClick();
        assertTrue(form.isFinishing());
        View line = row(inv, "*GASEOSA COLA 1L (GC1L) x12\nStock 240 (20:0) pvp $ 1.008 BOT");
        assertEquals("18", ((TextView) line.findViewById(R.id.cantidad)).getText().toString());
        assertEquals("15.78", ((TextView) line.findViewById(R.id.total)).getText().toString());
        inv.onWindowFocusChanged(true);
        assertEquals("$ 15.78", text(inv, R.id.line2));
        tap(inv, "Recargar");

        click(row(inv, "*GASEOSA COLA 1L (GC1L)"), R.id.cantidad);
        form = next(inv, InvoiceDetForm.class);
        // Deleting from the form removes the line; after Recargar the row is gone and the total is
        // $ 0.0.
        form.findViewById(R.id.fabDelete).performClick();
        assertTrue(form.isFinishing());
        tap(inv, "Recargar");
        assertNull(row(inv, "*GASEOSA COLA 1L (GC1L)"));
        assertEquals("$ 0.0", text(inv, R.id.line2));
    }

    /** All 60 MANTEQUILLA in stock, 3 boxes, typed into the line form that a tap on the item opens. */
    private static InvoiceDetForm allTheButter(InvoiceActivity inv) {
        // Stock 60 is 3 boxes of 20, so bCaja then 3 takes every unit.
        click(row(inv, "*MANTEQUILLA 250G (MT250) x20\nStock 60 (3:0) pvp $ 2.352 UND"), R.id.cantidad);
        InvoiceDetForm form = next(inv, InvoiceDetForm.class);
        for (String key : new String[]{"bCaja", "b3"}) form.findViewById(R.id.edit_form).findViewWithTag(key).performClick();
        return form;
    }

    @Test
    public void theFormDeletesTheLineItCreatedAndASavedLineKeepsItsPriceStockAndPlace() {
        ready();
        InvoiceActivity inv = order(4, "new").get();
        search(inv, "MT250");
        InvoiceDetForm form = allTheButter(inv);
        // Entering the quantity in the form has already written the invoicedet line before any
        // save, and the form's delete removes it again.
        assertEquals(1, db.countRows("invoicedet", "llave=" + InvoiceClass.getLlave()));
        form.findViewById(R.id.fabDelete).performClick();
        assertEquals(0, db.countRows("invoicedet", "llave=" + InvoiceClass.getLlave()));

        allTheButter(inv).findViewById(R.id.fabSave).performClick();
        // Price of the MANTEQUILLA line, item 8, before the catalogue changes.
        String price = line(8, "precio");
        // The catalogue's prices go up; the line, which took all the stock, is edited
        db.sqlexec("update item set pvp1=pvp1+1, pvp2=pvp2+1, pvp3=pvp3+1, pvp4=pvp4+1, pvp5=pvp5+1 where id=8");
        tap(inv, "Recargar");
        click(row(inv, "*MANTEQUILLA 250G (MT250)"), R.id.cantidad);
        form = next(inv, InvoiceDetForm.class);
        ShadowToast.reset();
        // Re-entering 3 boxes must not count the line's own 60 units against the stock of 60, and
        // the line must keep the price it was saved with rather than the raised one.
        form.findViewById(R.id.edit_form).findViewWithTag("bCaja").performClick();
        assertNull(ShadowToast.getTextOfLatestToast()); // no "Sin stock suficiente"
        assertEquals(price, line(8, "precio"));

        // An item dropped from the catalogue leaves its line in the order
        db.sqlexec("delete from item where id=8");
        tap(inv, "Recargar");
        // The order still lists one line after its item is deleted from item.
        assertEquals(1, ((RecyclerView) inv.findViewById(R.id.invoice_det)).getAdapter().getItemCount());
    }

    // ---- rules: promotions, line computation, sending, deleting ----

    private static long key = 1000;

    /** A new order of the customer with these lines (item, units), promotions recomputed. */
    private void lines(int customer, int... itemUnits) {
        customer(customer);
        // Each call takes a new llave from the static counter, so lines of earlier orders never
        // reach gifts() or line(); promociones runs once after all lines, so the gifts see the
        // whole order.
        InvoiceClass.setLlave(++key);
        for (int i = 0; i < itemUnits.length; i += 2) addLine(String.valueOf(itemUnits[i]), itemUnits[i + 1]);
        new InvoiceControler(app, null, db, xml).promociones();
    }

    private void addLine(String item, float units) {
        // A new InvoiceControler per line: d_new starts a line for the item in the current order,
        // and compute sets its units and writes the row that line() and gifts() read.
        InvoiceControler line = new InvoiceControler(app, null, db, xml);
        line.d_new(item);
        line.compute(units);
    }

    /** The gift lines: "item x units". */
    private String gifts() {
        // Gift lines are those with promocion 1, listed by item as "21x2"; the result is empty
        // when there are none.
        Cursor c = db.getCursor("select iditem, cantidad from invoicedet where promocion=1 and llave=" + InvoiceClass.getLlave() + " order by iditem");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(s.length() > 0 ? " " : "").append(c.getInt(0)).append('x').append(c.getInt(1));
        return s.toString();
    }

    private String line(int item, String column) {
        // The bought line of the item, with gifts excluded; column may be any SQL expression, such
        // as the casts and concatenations the tests pass.
        return db.getString("select " + column + " from invoicedet where promocion=0 and iditem=" + item + " and llave=" + InvoiceClass.getLlave(), column);
    }

    @Test
    public void giftsByBoxesAreCappedAndTierDiscountsFollowThePriceLevel() {
        ready();
        // Item 2 comes in boxes of 12 and earns one gift of item 21 per two boxes: 48 units give
        // 2, and 30 (two boxes and 6 units) give 1. 144 units, twelve boxes, stop at 5 instead of
        // 6, and 23 units give none.
        lines(1, 2, 48);
        assertEquals("21x2", gifts());
        lines(1, 2, 30);
        assertEquals("21x1", gifts());
        lines(1, 2, 144);
        assertEquals("21x5", gifts());
        lines(1, 2, 23);
        assertEquals("", gifts());

        // Each pair is total units and expected pdesc; n is split over items 5 and 6 (11 as 6 and
        // 5), and both lines get the discount of the combined count, so the tier is chosen on the
        // sum.
        String[][] tiers = {{"11", "0"}, {"12", "3"}, {"24", "5"}, {"48", "8"}};
        for (String[] t : tiers) {
            int n = Integer.parseInt(t[0]);
            lines(1, 5, n / 2 + n % 2, 6, n / 2);
            assertEquals(t[0], t[1], line(5, "cast(pdesc as int)"));
            assertEquals(t[0], t[1], line(6, "cast(pdesc as int)"));
        }
        // After the 48-unit round, item 6's 24 units at 8% give subtotal 12.14, iva 12% of that,
        // 1.4568 rounded to 1.46, and total 13.6.
        assertEquals("12.14 1.46 13.6", line(6, "subtotal || ' ' || iva || ' ' || total"));
        // Customer 7 buys the same 48 units without a discount, so the tiers depend on the
        // customer's price level.
        lines(7, 5, 24, 6, 24);
        assertEquals("0", line(5, "cast(pdesc as int)"));
    }

    @Test
    public void aBrandPromotionDiscountsTheLinesOfItsBrand() {
        ready();
        // A type 3 promotion with base 10 and 5% off whose item row names 14: items 7 and 8 (6 + 6
        // = 12 units) get 5%, while item 14 itself gets none, so the id is matched as a brand.
        db.sqlexec("insert into ghost_08 (id, name, estado, fini, ffin, tipo, cantbase0, descuento) values (9, 'MARCA 14', 1, '2000-01-01', '2999-12-31', 3, 10, 5)");
        db.sqlexec("insert into ghost_08item (id, id_ghost_08, iditem, cantbase) values (90, 9, 14, 1)");
        lines(1, 7, 6, 8, 6, 14, 2); // brand 14 is QUESO FRESCO and MANTEQUILLA; item 14 is CLORO
        assertEquals("5 5 0", line(7, "cast(pdesc as int)") + " " + line(8, "cast(pdesc as int)") + " " + line(14, "cast(pdesc as int)"));
    }

    @Test
    public void mixerNeedsEveryGroupAndCountsTheScarcestOne() {
        ready();
        // Item 9 earns one gift of item 10 per 6 units only when another group is bought too: 6
        // alone give none, and 12 and 18 give 2 and 3. 5 units of item 9 give none even with 10 of
        // item 3, so every group must reach its base.
        lines(1, 9, 6);
        assertEquals("", gifts());
        lines(1, 9, 6, 3, 2);
        assertEquals("10x1", gifts());
        lines(1, 9, 12, 2, 4);
        assertEquals("10x2", gifts());
        lines(1, 9, 18, 11, 12, 3, 20);
        assertEquals("10x3", gifts());
        lines(1, 9, 5, 3, 10);
        assertEquals("", gifts());
        lines(2, 9, 6, 11, 6, 2, 4); // Comercial Andrade buys at price level B
        assertEquals("10x2", gifts());
        // The gift line's net value, units times price less the unit discount, comes to a single
        // cent.
        assertEquals("0.01", db.getString("select round(cantidad * (precio - descunit), 2) as v from invoicedet where promocion=1 and llave=" + InvoiceClass.getLlave(), "v"));
    }

    @Test
    public void recursionPricesTheRemainderAndExcessCountsOnlyWhatPassesTheBase() {
        ready();
        // Item 14 gets 1 gift per 6 units, or 3 per 12, and item 13 is the tier-0 gift.
        db.sqlexec("insert into ghost_08 (id, name, estado, fini, ffin, tipo, cantbase0, cantprom0, cantbase1, cantprom1) values (9, 'CLORO', 1, '2000-01-01', '2999-12-31', 1, 6, 1, 12, 3)");
        db.sqlexec("insert into ghost_08item (id, id_ghost_08, iditem) values (90, 9, 14)");
        db.sqlexec("insert into ghost_08prom (id, id_ghost_08, rango, iditem, cantidad) values (90, 9, 0, 13, 1)");
        lines(1, 14, 18);
        // Without recursion, 18 units reach the 12 tier once, which gives 3; with recursivo, the
        // remaining 6 are priced at the lower tier for one more, 4.
        assertEquals("13x3", gifts());
        db.sqlexec("update ghost_08 set recursivo=1 where id=9");
        lines(1, 14, 18);
        assertEquals("13x4", gifts());
        db.sqlexec("insert into ghost_08prom (id, id_ghost_08, rango, iditem, cantidad) values (91, 9, 1, 12, 1)");
        lines(1, 14, 18);
        assertEquals("12x4", gifts()); // the gifts of the tier that 18 reached, not of the remainder's

        db.sqlexec("update ghost_08 set recursivo=0, cantbase0=2, cantbase1=0 where id=9");
        // At 2 units per gift with no upper tier, 23 units give 11; with excedente and
        // base_excedente 10, the same order earns a single gift.
        lines(1, 14, 23);
        assertEquals("13x11", gifts());
        db.sqlexec("update ghost_08 set excedente=1, base_excedente=10 where id=9");
        lines(1, 14, 23);
        assertEquals("13x1", gifts());
    }

    @Test
    public void lineComputationTakesThePriceLevelDiscountAndTax() {
        ready();
        // Customer 1, with a new order from InvoiceView; item 4 at 10 units gets price 1.6 and 5%
        // off: 10 × 1.6 × 0.95 = 15.2, iva 1.824 rounded to 1.82, total 17.02.
        customer(1);
        new InvoiceView(app, db, xml).d_new();
        InvoiceControler jugo = new InvoiceControler(app, null, db, xml);
        jugo.d_new("4");
        jugo.compute(10f);
        assertEquals("1.6 5.0 15.2 1.82 17.02", jugo.precio + " " + jugo.pdesc + " " + jugo.subtotal + " " + jugo.iva + " " + jugo.total);
        // Price level 3 reprices the line to 1.5 and keeps the 5%: 14.25, 1.71, 15.96.
        jugo.changePvp(3);
        assertEquals("1.5 14.25 1.71 15.96", jugo.precio + " " + jugo.subtotal + " " + jugo.iva + " " + jugo.total);
        jugo.pdesc = 0f;
        // With pdesc cleared, negative units come out as 0; 29 units then split as 2 boxes of 12
        // and 5 units at 1.5: 43.5 + 5.22 = 48.72.
        jugo.compute(-3f);
        assertEquals("0.0 0.0", jugo.cantidad + " " + jugo.total);
        jugo.compute(29f);
        assertEquals("2 5 43.5 5.22 48.72", jugo.caja + " " + jugo.unds + " " + jugo.subtotal + " " + jugo.iva + " " + jugo.total);

        InvoiceControler leche = new InvoiceControler(app, null, db, xml);
        leche.d_new("5");
        // compute returns the order total; item 5 is untaxed, so its 9.5 goes to subt0, while
        // subtx and iva keep item 4's 43.5 and 5.22.
        assertEquals(58.22, leche.compute(10f), 0.001);
        assertEquals("9.5 0.0 9.5", leche.subtotal + " " + leche.iva + " " + leche.total);
        assertEquals("43.5 9.5 5.22 58.22", invoice("subtx") + " " + invoice("subt0") + " " + invoice("iva") + " " + invoice("total"));

        // Customer 4 gets item 4 at 1.5 with 3% off for the same 10 units, where customer 1 got
        // 1.6 and 5%.
        customer(4);
        InvoiceClass.setLlave(++key);
        addLine("4", 10f);
        assertEquals("1.5 3.0", line(4, "precio || ' ' || pdesc"));
    }

    @Test
    public void sendingNumbersTheOrderKeysItOnlyForOnlineSaleAndGetsAlreadySentForACopy() {
        phone();
        InvoiceActivity inv = order(1, "new").get();
        addLine("2", 12f);
        send(inv, "Transmisión Satisfactoria.");
        // Sequence 41 makes this first order number 42; characters 10 to 22 of its 49-digit key
        // hold the RUC, and characters 24 to 38 hold 001, 001 and the number padded to nine
        // digits.
        assertEquals("42", invoice("numdoc"));
        String ca = invoice("claveacceso");
        assertTrue(ca, ca.matches("\\d{49}"));
        assertEquals("1790001237001", ca.substring(10, 23));
        assertEquals("001001000000042", ca.substring(24, 39));

        db.sqlexec("update invoice set sincronizado=0 where llave=" + InvoiceClass.getLlave()); // the reply was lost
        // Resending an order the server already holds gets "Ya transmitido " and leaves the number
        // and key as they were.
        send(order(0, "edit").get(), "Ya transmitido ");
        assertEquals("42", invoice("numdoc"));
        assertEquals(ca, invoice("claveacceso"));

        // vendedor2 pays 0.87 for item 2 and gets the next number, 43, but no access key.
        login("vendedor2", "clave2");
        inv = order(1, "new").get();
        addLine("2", 12f);
        assertEquals("0.87", line(2, "precio"));
        send(inv, "Transmisión Satisfactoria.");
        assertEquals("43", invoice("numdoc"));
        assertEquals("", invoice("claveacceso"));
    }

    @Test
    public void anUnsentOrderWithNoTotalIsDeletedOneWithATotalStays() {
        ready();
        InvoiceActivity empty = order(1, "new").get();
        ShadowToast.reset();
        // Long-pressing save on an order without lines warns "Valor total 0"; confirming deletes
        // the order, so invoice() finds no row.
        empty.findViewById(R.id.fabSave).performLongClick();
        assertEquals("Valor total 0", ShadowToast.getTextOfLatestToast());
        confirm();
        assertEquals("", invoice("llave"));

        // Leaving a new empty order through pause, stop and destroy deletes it too; one with a
        // 12-unit line survives with its total of 12.1.
        order(1, "new").pause().stop().destroy();
        assertEquals("", invoice("llave"));

        ActivityController<InvoiceActivity> kept = order(1, "new");
        addLine("2", 12f);
        kept.pause().stop().destroy();
        assertEquals(InvoiceClass.getLlave(), invoice("llave"));
        assertEquals("12.1", invoice("total"));
    }
}
