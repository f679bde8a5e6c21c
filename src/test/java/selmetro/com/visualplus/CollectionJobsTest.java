/*
 * Drives the payment screen (RecaudacionActivity) from a customer's account under Robolectric and
 * checks both the widgets and the recaudacion and recaudaciondet tables. The helpers are used in a
 * fixed order: account() reaches the account, collect() ticks cuotas and opens the payment,
 * value() and save() fill in and store it, and reopen() returns to a stored payment. Before
 * reopen() reads a card, onWindowFocusChanged(true) makes the account redraw its cuotas. The db
 * field reads the tables the screens write, so each assertion sees saved rows without going
 * through the UI.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmetro.com.visualplus.Jobs.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Collecting a payment (RecaudacionActivity) from the customer's account, against the
 * server stand-in. Comercial Andrade owes cuotas 103 (50.00) and 104 (150.00).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {
    /**
     * Built on the Robolectric application, so its queries see the rows the activities stored
     * during the same test.
     */
    private final HelperDB db = new HelperDB(RuntimeEnvironment.getApplication());

    /**
     * The match is the customer's name text, not the row itself.
     */
    private static AccountActivity account() {
        Main_Activity main = ready();
        tap(main, "Clientes");
        ClientActivity clients = next(main, ClientActivity.class);
        View row = find(clients.getWindow().getDecorView(), "Comercial Andrade S.A.");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        return next(clients, AccountActivity.class);
    }

    /** The card of a cuota in the receivables tab. */
    private static View cuota(AccountActivity account, int idcuota) {
        // The cuota id is an Integer tag on a view two levels below the card. Going up twice
        // reaches the card that also holds cxcInfo, cxcSel and estado.
        return (View) account.findViewById(R.id.cxc).findViewWithTag(idcuota).getParent().getParent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Ticks the cuotas in this order and registers a payment for them. */
    private static RecaudacionActivity collect(AccountActivity account, int... cuotas) {
        // The order of ticks matters, because the payment is applied to the cuotas in the order
        // they were ticked.
        for (int c : cuotas) cuota(account, c).findViewById(R.id.cxcSel).performClick();
        account.findViewById(R.id.fab).performClick();
        // The prompt from the fab has to be confirmed before the payment screen is started and can
        // be fetched by next().
        confirm();
        return next(account, RecaudacionActivity.class);
    }

    private static View field(Activity rec, String tag) {
        // Document rows are tagged by role plus row number, such as valor_3, sp_2 or root_6.
        // Searching only cont_rec keeps the lookup inside the payment rows.
        return rec.findViewById(R.id.cont_rec).findViewWithTag(tag);
    }

    private static EditText dialogInput() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Assumes the amount EditText is the first child of the dialog's custom panel.
        return (EditText) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Taps an amount field and answers its value dialog. */
    private static void value(View field, String amount) {
        field.performClick();
        dialogInput().setText(amount);
        confirm();
    }

    private static void save(RecaudacionActivity rec, String nota) {
        ((TextView) rec.findViewById(R.id.nota)).setText(nota);
        rec.findViewById(R.id.fabSave).performClick();
        confirm();
    }

    private static RecaudacionActivity reopen(AccountActivity account, int idcuota) {
        // The refresh has to come first, or the card would still show the state from before the
        // last save or delete.
        account.onWindowFocusChanged(true);
        cuota(account, idcuota).findViewById(R.id.estado).performClick();
        return next(account, RecaudacionActivity.class);
    }

    private String rows(String expr, String table) {
        // Joins expr over the table's rows in id order, separated by spaces. For example, two
        // recaudacion rows give "160.0 40.0".
        return db.getString("select group_concat(" + expr + ", ' ') as s from (select * from " + table + " order by id)", "s");
    }

    @Test
    public void collectSaveSendReopenAndDelete() {
        AccountActivity account = account();
        RecaudacionActivity rec = collect(account, 103, 104);
        // The title shows the total of the ticked cuotas, 50.00 + 150.00.
        assertEquals("200.00", text(rec.getWindow().getDecorView(), R.id.titulo));
        value(rec.findViewById(R.id.efectivo), "50");
        // Rows are numbered in the order they are tapped, so RET is row 1 and TC is row 5.
        String[] types = {"RET", "CH", "DEP", "TR", "TC"};
        for (int n = 1; n <= 5; n++) {
            tap(rec, types[n - 1]);
            value(field(rec, "valor_" + n), "10");
        }
        // 50 in cash plus five rows of 10 gives 100.00.
        assertEquals("100.00", text(rec.getWindow().getDecorView(), R.id.totalRec));
        save(rec, "Pago parcial");
        assertTrue(rec.isFinishing());

        RecaudacionActivity saved = reopen(account, 104);
        // The 100 pays all 50 of cuota 103, which hides its checkbox, and puts the remaining 50 on
        // cuota 104, leaving 150 - 50 = 100.00.
        assertTrue(text(cuota(account, 104), R.id.cxcInfo).endsWith("Recaudado $ 50.0 "));
        assertEquals("Saldo $ 100.00", text(cuota(account, 104), R.id.cxcSel));
        assertEquals(View.GONE, cuota(account, 103).findViewById(R.id.cxcSel).getVisibility());
        assertEquals("50", text(saved.getWindow().getDecorView(), R.id.efectivo));
        assertEquals(5, ((ViewGroup) saved.findViewById(R.id.cont_rec)).getChildCount());
        saved.findViewById(R.id.fabDelete).performClick();
        confirm();
        assertTrue(saved.isFinishing());
        // Deleting removes the header and detail rows together, so cuota 104 is back to its full
        // 150.00.
        assertEquals(0, db.countRows("recaudacion", "1") + db.countRows("recaudaciondet", "1"));
        account.onWindowFocusChanged(true);
        assertEquals("Saldo $ 150.00", text(cuota(account, 104), R.id.cxcSel));

        rec = collect(account, 103);
        value(rec.findViewById(R.id.efectivo), "50");
        save(rec, "Pago total");
        RecaudacionActivity unsent = reopen(account, 103);
        String llave = text(unsent.getWindow().getDecorView(), R.id.llave);
        // A long press on fabSave sends the payment instead of only saving it. The test then waits
        // for the screen to finish.
        unsent.findViewById(R.id.fabSave).performLongClick();
        confirm();
        waitFor(unsent::isFinishing);
        assertEquals(1, db.countRows("recaudacion", "sincronizado=1"));
        // The server's recaudaciondet data must now hold the payment's llave.
        assertTrue(HelperHtml.runUrl("get_data", "recaudaciondet", "", "0", "100000").contains(llave));
        assertEquals(PrintActivity.class.getName(), shadowOf(unsent).getNextStartedActivity().getComponent().getClassName());

        RecaudacionActivity sent = reopen(account, 103);
        // A sent payment is read only: cash is disabled, delete is hidden, and adding a CH row
        // adds nothing.
        assertFalse(sent.findViewById(R.id.efectivo).isEnabled());
        assertTrue(sent.findViewById(R.id.fabDelete).getVisibility() != View.VISIBLE);
        tap(sent, "CH");
        assertEquals(0, ((ViewGroup) sent.findViewById(R.id.cont_rec)).getChildCount());
        // Clearing tipoPrint shows that it is the tap on fabSave that sets it to "cobro" before
        // PrintActivity starts.
        App.tipoPrint = "";
        sent.findViewById(R.id.fabSave).performClick();
        assertEquals("cobro", App.tipoPrint);
        assertEquals(PrintActivity.class.getName(), shadowOf(sent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentIsSpreadOverTheCuotasInTheOrderTicked() {
        AccountActivity account = account();
        // With 104 ticked first, 160 pays its 150 in full and leaves 10 for 103, so 103 still owes
        // 40.
        RecaudacionActivity rec = collect(account, 104, 103);
        value(rec.findViewById(R.id.efectivo), "160");
        save(rec, "Abono");
        assertEquals("104:150.0:0.0 103:10.0:40.0", rows("idcuota||':'||monto||':'||saldo", "recaudaciondet"));

        account.onWindowFocusChanged(true);
        rec = collect(account, 103);
        value(rec.findViewById(R.id.efectivo), "100");
        // Cuota 103 now owes 40, so 100 in cash is flagged. The save is refused and only the first
        // payment exists.
        assertEquals("Efectivo no puede ser mayor al valor total.", ((EditText) rec.findViewById(R.id.efectivo)).getError());
        save(rec, "Saldo");
        assertFalse(rec.isFinishing());
        assertEquals(1, db.countRows("recaudacion", "1"));
        value(rec.findViewById(R.id.efectivo), "40");
        save(rec, "Saldo");
        // The second payment adds one detail row that brings 103 from 40 to 0.
        assertEquals("104:150.0:0.0 103:10.0:40.0 103:40.0:0.0", rows("idcuota||':'||monto||':'||saldo", "recaudaciondet"));
        assertEquals("160.0 40.0", rows("monto", "recaudacion"));
    }

    @Test
    public void savingNeedsANoteAndStoresNoEmptyAmounts() {
        RecaudacionActivity rec = collect(account(), 103);
        value(rec.findViewById(R.id.efectivo), "20");
        save(rec, "");
        // An empty note is refused with an error on the note field, and the screen stays open.
        assertEquals("Debe ingresar una nota", ((EditText) rec.findViewById(R.id.nota)).getError());
        assertFalse(rec.isFinishing());

        value(rec.findViewById(R.id.efectivo), "-5");
        assertEquals("Efectivo no puede ser negativo", ((EditText) rec.findViewById(R.id.efectivo)).getError());
        // With cash at -5 and an empty CH row, saving is still refused.
        tap(rec, "CH");
        save(rec, "Sin valor");
        assertFalse(rec.isFinishing());
        value(rec.findViewById(R.id.efectivo), "0");
        save(rec, "Sin valor");
        // With cash at 0 and the CH row empty, the save closes the screen but stores no rows at
        // all.
        assertTrue(rec.isFinishing());
        assertEquals(0, db.countRows("recaudacion", "1") + db.countRows("recaudaciondet", "1"));
    }

    @Test
    public void rowsTakeTheirBankDateAndValue() {
        AccountActivity account = account();
        RecaudacionActivity rec = collect(account, 103, 104);
        // Six rows are added and "Quitar" removes the last one. Row 1 (RET) has no bank spinner.
        for (String type : new String[]{"RET", "CH", "DEP", "TR", "TC", "TC"}) tap(rec, type);
        tap(rec, "Quitar");
        assertNull(field(rec, "root_6"));
        assertNull(field(rec, "sp_1"));
        StringBuilder banks = new StringBuilder();
        for (int n = 2; n <= 5; n++) {
            Spinner sp = (Spinner) field(rec, "sp_" + n);
            // Each spinner's items are joined with commas, one line per row. The number after "|"
            // is the bank id that gets saved.
            for (int i = 0; i < sp.getCount(); i++) banks.append(sp.getItemAtPosition(i)).append(i + 1 < sp.getCount() ? "," : "\n");
        }
        assertEquals("Banco Pichincha|1,Banco Del Pacifi|2,Banco De Guayaqu|3,Produbanco|4\n"
                + "Pichincha 345678|11,Pacifico 7654321|12\nPichincha 345678|11,Pacifico 7654321|12\n"
                + "Visa|1,Mastercard|2,Diners Club|3,American Express|4\n", banks.toString());
        ((Spinner) field(rec, "sp_2")).setSelection(1);
        ((Spinner) field(rec, "sp_5")).setSelection(3);

        field(rec, "valor_1").performClick();
        // The first value dialog offers the full 200.0 due. After 30 is entered, the next dialog
        // offers the 170.0 that remains, and 30 + 170 + 5 + 5 + 5 = 215.
        assertEquals("200.0", dialogInput().getText().toString());
        dialogInput().setText("30");
        confirm();
        field(rec, "valor_2").performClick();
        assertEquals("170.0", dialogInput().getText().toString());
        confirm();
        for (int n = 3; n <= 5; n++) value(field(rec, "valor_" + n), "5");
        assertEquals("215.00", text(rec.getWindow().getDecorView(), R.id.totalRec));

        field(rec, "fecha_3").performClick();
        // The looper is idled so the picker dialog appears, and idled again so the chosen date
        // reaches the field. The month argument of updateDate is zero based.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/01/2026", ((TextView) field(rec, "fecha_3")).getText().toString());

        ((TextView) field(rec, "numero_2")).setText("000123A");
        ((TextView) field(rec, "cuenta_2")).setText("2200");
        save(rec, "Varios");
        // One recaudacion row is stored per document. Selection 1 in sp_2 stores bank id 2, and
        // selection 3 in sp_5 stores id 4. Only row 2 has the number typed into it, as referencia.
        assertEquals("10:0:30.0: 1:2:170.0:000123A 16:11:5.0: 4:11:5.0: 2:4:5.0:",
                rows("idtipopago||':'||idbanco||':'||monto||':'||referencia", "recaudacion"));
        assertEquals("2200", db.getString("select cuenta_nro from recaudacion where idtipopago=1", "cuenta_nro"));

        // Reopened, the rows show the document's number and date as they were entered
        RecaudacionActivity saved = reopen(account, 103);
        // Both the document number and the date are read back from the stored payment.
        assertEquals("000123A", ((TextView) field(saved, "numero_2")).getText().toString());
        assertEquals("05/01/2026", ((TextView) field(saved, "fecha_3")).getText().toString());
    }
}
