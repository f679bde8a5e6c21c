package selmetro.com.visualplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does, against the server stand-in (stubs/): screens are started from
 * the intents that the app itself sends, taps go to the views that show a text, and background
 * tasks are waited for on the main looper.
 */
final class Jobs {
    static final String USER = "vendedor1", PASSWORD = "clave1";

    /** Runs the main looper until cond holds; background tasks post their results there. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that `from` asked for last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The first view, depth first, that shows this text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void tap(Activity screen, String text) {
        find(screen.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog on top with its positive button. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LoginActivity loginScreen(String user, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.login)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /** Logs in as the user and returns the main screen that opens. */
    static Main_Activity login(String user, String password) {
        LoginActivity login = loginScreen(user, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        return next(login, Main_Activity.class);
    }

    /** From the main screen, taps each download button and waits until it is done. */
    static DownLoadActivity download(Main_Activity main, String... buttons) {
        tap(main, "Descargas");
        DownLoadActivity down = next(main, DownLoadActivity.class);
        for (String button : buttons) {
            tap(down, button);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        return down;
    }

    /** Logs in as the demo user and downloads all his data, as the first day on a phone. */
    static Main_Activity ready() {
        Main_Activity main = login(USER, PASSWORD);
        download(main, "Clientes", "Inventarios", "Catálogo", "Inicializar");
        return main;
    }
}
