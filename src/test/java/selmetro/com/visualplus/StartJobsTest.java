/*
 * Runs the login, configuration, main-screen and download flows through the real screens. The
 * shared Jobs helpers log in, tap labelled buttons, follow started activities and wait for work
 * that finishes later. Server answers are compared with fixed expectations or, for downloads, with
 * the row counts the server reports for the same filters. One test runs the stop and start scripts
 * under stubs to take the connection away and restore it, which forces the offline path. Local
 * state is read back through HelperDB, shared preferences and UserClass.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmetro.com.visualplus.Jobs.*;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in, configuring the phone, the main screen and the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to count rows and check tables after the screens have done their work.
     */
    private final HelperDB db = new HelperDB(app);

    /**
     * Toasts are cleared first so the wait ends only on the toast this click produces. The login
     * answer arrives later, which is why it waits rather than reading at once.
     */
    private void attempt(LoginActivity login, String expectedToast) {
        ShadowToast.reset();
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOpensTheMainScreenWithTheUsersSettings() {
        // A successful login loads the user's settings: 80 mm paper and online sales switched on.
        login(USER, PASSWORD);
        assertEquals("Bienvenido Juan Pérez", ShadowToast.getTextOfLatestToast());
        assertEquals(80, UserClass.get_anchoPrn());
        assertTrue(UserClass.get_venta_en_linea());
        // The copy stored under App.UserConfig must name the logged-in seller.
        String stored = app.getSharedPreferences(App.SHARED_PREFERENCES_NAME, 0).getString(App.UserConfig, "");
        assertTrue(stored.contains("vendedor1"));
    }

    @Test
    public void loginRefusesBadInput() {
        // Wrong password, unknown user, then a site name that does not exist yet: each gives its
        // own toast.
        attempt(loginScreen(USER, "otra"), app.getString(R.string.user_pw_bad));
        attempt(loginScreen("nadie", "clave1"), "Usuario no encontrado!");
        // commit() writes synchronously, so the next attempt already reads the changed site.
        app.getSharedPreferences(App.SHARED_PREFERENCES_NAME, 0).edit().putString(App.cbWebSite, "otro").commit();
        attempt(loginScreen(USER, PASSWORD), "Sitio otro aún no creado");

        // An empty login and a 2-character password are refused on the screen itself: the error
        // sits on the field and the progress view stays hidden.
        LoginActivity empty = loginScreen("", PASSWORD);
        empty.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((TextView) empty.findViewById(R.id.login)).getError());
        LoginActivity shortPassword = loginScreen(USER, "ab");
        shortPassword.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(app.getString(R.string.error_invalid_password), ((TextView) shortPassword.findViewById(R.id.password)).getError());
        assertTrue(empty.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        assertTrue(shortPassword.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void withoutConnectionTheNextAttemptContinuesOffline() throws Exception {
        // The first login, made online, leaves a session for the offline attempt below to
        // continue.
        login(USER, PASSWORD);
        LoginActivity login = loginScreen(USER, PASSWORD);
        // With the connection stopped, the next attempt must toast the not-connection message. The
        // finally block restarts it and requires exit status 0 even if that assertion fails.
        new ProcessBuilder("bash", "stubs/stop").inheritIO().start().waitFor();
        try {
            attempt(login, app.getString(R.string.not_connection));
        } finally {
            assertEquals(0, new ProcessBuilder("bash", "stubs/start").inheritIO().start().waitFor());
        }
        // UserClass is reset to an empty object before the second click. That click then continues
        // the saved session straight into Main_Activity.
        UserClass.set("{}");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(app.getString(R.string.continue_session) + " Juan Pérez", ShadowToast.getTextOfLatestToast());
        assertEquals(Main_Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE); // no login request follows
    }

    @Test
    public void configureThePhone() {
        // The config screen opens from the login screen's menu.
        LoginActivity login = loginScreen(USER, PASSWORD);
        shadowOf(login).clickMenuItem(R.id.config);
        ConfigActivity config = next(login, ConfigActivity.class);
        ((TextView) config.findViewById(R.id.serie)).setText("001002");
        ((TextView) config.findViewById(R.id.seq)).setText("");
        ((TextView) config.findViewById(R.id.seq_recibo)).setText("7");
        // An empty sequence blocks the save: the field shows the required error and the screen
        // stays open.
        tap(config, "Guardar");
        assertEquals("Campo requerido", ((TextView) config.findViewById(R.id.seq)).getError());
        assertFalse(config.isFinishing());
        ((TextView) config.findViewById(R.id.seq)).setText("41");
        tap(config, "Guardar");
        assertTrue(config.isFinishing());

        // A fresh config screen shows all three saved values, so Guardar persisted them.
        config = start(ConfigActivity.class, new Intent());
        assertEquals("001002", ((TextView) config.findViewById(R.id.serie)).getText().toString());
        assertEquals("41", ((TextView) config.findViewById(R.id.seq)).getText().toString());
        assertEquals("7", ((TextView) config.findViewById(R.id.seq_recibo)).getText().toString());

        ShadowToast.reset();
        tap(config, "Validar sitio");
        waitFor(() -> "Movil configurado correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        // App is rebuilt so App.get reads what the site validation stored.
        new App(app);
        assertEquals("1790001237001", App.get(App.cbRUC));
        assertEquals("DISTRIBUIDORA PRUEBA S.A.", App.get(App.cbRazonSocial));

        ((TextView) config.findViewById(R.id.sitio)).setText("inexistente");
        // An unknown site name gives the not-created toast instead.
        tap(config, "Validar sitio");
        waitFor(() -> "Sitio aun no ha sido creado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mainScreenOpensCustomersDownloadsAndBi() {
        // getNextStartedActivity pops one intent, so each assertion checks only the screen the
        // latest tap started.
        Main_Activity main = start(Main_Activity.class, new Intent());
        tap(main, "Clientes");
        assertEquals(ClientActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, "Descargas");
        assertEquals(DownLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, "BI");
        assertEquals(BI.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Asks the server, through runUrl's num_rows call, how many rows it holds for this table and
     * filter; the phone's copy must match that count.
     */
    private int served(String table, String filter) {
        return Integer.parseInt(HelperHtml.runUrl("num_rows", table, filter));
    }

    @Test
    public void downloadFillsThePhonesTables() {
        Main_Activity main = login(USER, PASSWORD);
        // Downloads three groups from the download screen reached after login.
        DownLoadActivity down = download(main, "Clientes", "Inventarios", "Catálogo");
        String salesman = UserClass.get_idsalesman();
        // Customers, cxc and visits are filtered by the salesman id, and items by
        // UserClass.get_idbodega(). The remote cxc1 count checks the local cxc table.
        assertEquals(served("customer", salesman), db.countRows("customer", "1"));
        assertEquals(served("cxc1", salesman), db.countRows("cxc", "1"));
        assertEquals(served("visitascustomer", salesman), db.countRows("visitascustomer", "1"));
        assertEquals(served("item", UserClass.get_idbodega()), db.countRows("item", "1"));
        // These tables download whole, so the server count uses an empty filter; the table name is
        // the failure message.
        for (String table : new String[]{"visitas", "ghost_08", "ghost_08item", "ghost_08prom", "catalogo", "salesman"})
            assertEquals(table, served(table, ""), db.countRows(table, "1"));
        // At least one customer must carry a positive m_cxc after the download.
        assertTrue(db.countRows("customer", "m_cxc>0") > 0);

        // Inicializar finishes the screen when done, and afterwards the invoice_llave index and
        // the recaudaciondet table exist.
        tap(down, "Inicializar");
        waitFor(down::isFinishing);
        assertEquals(1, db.countRows("sqlite_master", "type='index' and name='invoice_llave'"));
        assertTrue(db.tableExist("recaudaciondet"));
    }

    @Test
    public void longPressesResetOrdersAndCollectionsAndBackUp() {
        Main_Activity main = login(USER, PASSWORD);
        DownLoadActivity down = download(main, "Clientes");
        // One row each in invoice and recaudacion, so the resets below have something to clear.
        db.sqlexec("insert into invoice (llave) values (1)");
        db.sqlexec("insert into recaudacion (llave) values (2)");

        // The order reset may drop invoice or empty it, so either state passes, but invoicedet
        // must exist afterwards.
        down.findViewById(R.id.initdb).performLongClick();
        confirm();
        waitFor(() -> !db.tableExist("invoice") || db.countRows("invoice", "1") == 0);
        waitFor(() -> db.tableExist("invoicedet"));
        down.findViewById(R.id.initCxC).performLongClick();
        confirm();
        // The cxc reset keeps recaudacion but empties it. The next wait lets the latest dialog
        // close before the backup starts.
        waitFor(() -> db.tableExist("recaudacion") && db.countRows("recaudacion", "1") == 0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Long-pressing catalogo and confirming writes one copy, with a name starting SelmeTro_,
        // to external storage; it is the same size as the database file.
        down.findViewById(R.id.catalogo).performLongClick();
        confirm();
        File[] copies = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.startsWith("SelmeTro_"));
        assertEquals(1, copies.length);
        assertEquals(app.getDatabasePath("SelmeTro.db").length(), copies[0].length());
    }
}
