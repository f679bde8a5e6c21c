/*
 * Exercises the Tools helpers under Robolectric so that shared preferences are available: SRI id
 * check digits, 49-digit access keys built from the stored RUC and series, conversions between
 * date formats, day differences, and reading back a list printed by ArrayList.toString.
 */
package selmetro.com.visualplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that customer ids, access keys, document keys, dates and the cuota list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void sriIdCheckDigits() {
        // An id is accepted, and the same id with its last digit changed is rejected.
        assertTrue(Tools.validSriId("1710034065"));
        assertFalse(Tools.validSriId("1710034064"));
        assertTrue(Tools.validSriId("1710034065001"));   // natural person
        assertTrue(Tools.validSriId("1760001550001"));   // public entity
        assertTrue(Tools.validSriId("1790011674001"));   // private company
        assertFalse(Tools.validSriId("1790011675001"));
    }

    @Test
    public void accessKeyAndDocumentKeys() {
        Context ctx = RuntimeEnvironment.getApplication();
        // getCAInvoice reads the RUC and series from these preferences, so they are committed
        // before the key is built.
        ctx.getSharedPreferences(App.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(App.cbRUC, "1790011674001").putString(App.cbSerie, "001002").commit();
        String key = Tools.getCAInvoice(ctx, "000000042");
        assertTrue(key, key.matches("\\d{49}"));
        assertEquals("01", key.substring(8, 10));
        assertEquals("1790011674001", key.substring(10, 23));
        assertEquals("001002000000042", key.substring(24, 39));
        int sum = 0;
        // Weights cycle 2 to 7 starting from the rightmost of the first 48 digits: digit 47 gets
        // 2, digit 42 gets 7, and digit 41 gets 2 again.
        for (int i = 0; i < 48; i++) sum += (key.charAt(47 - i) - '0') * (2 + i % 6);
        // A remainder of 0 gives 0, while a remainder of 1 gives 10, which the next line expects
        // as 1.
        int check = (11 - sum % 11) % 11;
        assertEquals(check == 10 ? 1 : check, key.charAt(48) - '0');

        // Two calls with equal arguments must still give different ids.
        assertNotEquals(Tools.idUnico(1, 7), Tools.idUnico(1, 7));
    }

    @Test
    public void datesShownAndStored() {
        assertEquals("2024-01-05", Tools.date2string("05/01/2024"));
        assertEquals("05/01/2024", Tools.date2string(Tools.dateParse("2024-01-05 10:20:30")));
        // The month argument is zero-based, so 0 prints as 01.
        assertEquals("31/01/2024", Tools.now2string(2024, 0, 31));
        // The result is the first date minus the second, in days.
        assertEquals(9, Tools.daysBetween("2024-03-10", "2024-03-01"));
        assertEquals(-9, Tools.daysBetween("2024-03-01", "2024-03-10"));
    }

    @Test
    public void cuotaListReadBack() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("F1|70.0|4|1|9", "F2|30.0|5|1|9"));
        assertArrayEquals(list.toArray(), Tools.str2ArrayString(list.toString()));
        // An empty list prints as "[]" and must give a zero-length array, not one empty string.
        assertEquals(0, Tools.str2ArrayString(new ArrayList<String>().toString()).length);
    }
}
