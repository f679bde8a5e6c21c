/*
 * Static utilities sharing three pieces of state: the last location fix, the single progress
 * dialog and the time behind the last idUnico key. The dialog helpers answer the screen through
 * ActivityTask.callBack, passing their tag first and, for inputs, the entered text second. Date
 * helpers convert between stored yyyy-MM-dd text and shown dd/MM/yyyy text through dateParse. The
 * SRI helpers check a cédula or RUC and build an invoice access key with its check digit.
 */
package selmetro.com.visualplus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens: dialogs, dates, numbers, ids and the SRI checks.
 * Dates are stored as yyyy-MM-dd (compared as text in SQL) and shown as dd/MM/yyyy.
 */
final class Tools {
    static double latitude, longitude;
    private static ProgressDialog progress;
    /**
     * Shared by every idUnico call and changed only under that method's class lock.
     */
    private static long lastKeyTime;

    private static final String STORED = "yyyy-MM-dd";
    private static final String SHOWN = "dd/MM/yyyy";

    private Tools() {}

    static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, counted as disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Asks for the location, storage and Bluetooth permissions that are not granted yet.
     */
    static void checkPermissions(Activity activity) {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // BLUETOOTH_CONNECT is a runtime permission only from API level S, so older systems are
        // not asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        ArrayList<String> missing = new ArrayList<>();
        for (String p : perms)
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        // Only the missing ones are requested, under request code 1; the answer goes to the
        // activity's permission callback.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
    }

    /**
     * Registers for updates from the best provider; the first fix lands in latitude and longitude.
     */
    static void getLocation(Activity activity) {
        new HelperLocation(activity).getLocation(2);
    }

    static void DialogConfirm(final ActivityTask task, String message, String title, final String tag) {
        new AlertDialog.Builder(task)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "Si" calls back, with the tag alone; "No" closes the dialog without
                        // a call.
                        task.callBack(tag);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Shows an input prefilled with value; Aceptar answers task.callBack(tag, text).
     */
    static void dialogInput(ActivityTask task, String title, String value, String tag, int inputType) {
        input(task, title, value, tag, inputType, false);
    }

    static void show_add_cant(ActivityTask task, String title, String value, String tag) {
        input(task, title, value, tag, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, true);
    }

    static void show_add_valor(ActivityTask task, String title, String value, String tag) {
        input(task, title, value, tag, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, true);
    }

    /**
     * numeric: an empty entry answers "0".
     */
    private static void input(final ActivityTask task, String title, String value, final String tag,
                              int inputType, final boolean numeric) {
        final EditText edit = new EditText(task);
        edit.setInputType(inputType);
        edit.setText(value);
        edit.setSelectAllOnFocus(true);
        new AlertDialog.Builder(task)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString();
                        // Blank or spaces-only text in a numeric dialog answers "0", so callers
                        // can parse it; other text is passed as typed, untrimmed.
                        if (numeric && text.trim().isEmpty()) text = "0";
                        task.callBack(tag, text);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    static void dialogMsg(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }

    /**
     * op 0 shows a progress dialog with text, op 9 hides it.
     */
    static void setDialogProcess(Activity activity, int op, String text) {
        // Any open dialog is dismissed first, so at most one exists; any op other than 0 only
        // hides.
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
        if (op == 0) {
            progress = new ProgressDialog(activity);
            progress.setMessage(text);
            progress.setCancelable(false);
            progress.show();
        }
    }

    static void addButton(LinearLayout layout, Context ctx, String text, String tag, View.OnClickListener listener) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTag(tag);
        b.setOnClickListener(listener);
        layout.addView(b);
    }

    static void toast_show(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    static double round(double x, int places) {
        // BigDecimal.valueOf works on the double's shortest decimal text, so 2.675 rounds to 2.68
        // instead of the 2.67 its binary value would give; halves round away from zero, so -2.5 at
        // 0 places gives -3.
        return BigDecimal.valueOf(x).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    static double round2(double x) {
        return round(x, 2);
    }

    static String formatNum2(double x) {
        // Always a dot and two decimals, whatever the device locale: 3 prints as 3.00.
        return String.format(Locale.US, "%.2f", x);
    }

    private static String format(Date date, String pattern) {
        // A new SimpleDateFormat each call, since an instance is not thread-safe to share.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    static String getDate() {
        return getDate(new Date());
    }

    static String getDate(Date date) {
        return format(date, STORED);
    }

    static String getHora() {
        return format(new Date(), "HH:mm:ss");
    }

    static String getFechaHora() {
        return format(new Date(), STORED + " HH:mm:ss");
    }

    static Date dateAdd(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add rolls months and years over: one day added to the last day of a month gives
        // the first of the next.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * a - b in whole days, 0 when either date does not parse.
     */
    static long daysBetween(String a, String b) {
        Date da = dateParse(a), db = dateParse(b);
        if (da == null || db == null) return 0;
        // Both dates parse to local midnight, so a span across a daylight-saving change is 23 or
        // 25 hours; rounding to whole days absorbs that.
        return Math.round((da.getTime() - db.getTime()) / 86400000.0);
    }

    /**
     * Reads yyyy-MM-dd (any time after it is ignored) or dd/MM/yyyy; null when neither.
     */
    static Date dateParse(String text) {
        if (text == null) return null;
        SimpleDateFormat f = new SimpleDateFormat(text.contains("/") ? SHOWN : STORED, Locale.US);
        // Non-lenient parsing rejects out-of-range parts such as month 13 or day 31 of a 30-day
        // month instead of rolling them over.
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    static String date2string(Date date) {
        return format(date, SHOWN);
    }

    /**
     * Shown date to the stored form; text that does not parse is returned as it is.
     */
    static String date2string(String shown) {
        Date d = dateParse(shown);
        // A stored date has no slash, parses with the stored pattern and comes back unchanged.
        return d == null ? shown : getDate(d);
    }

    static String now2string() {
        return date2string(new Date());
    }

    /**
     * month is 0-based, as DatePicker gives it.
     */
    static String now2string(int year, int month, int day) {
        return date2string(new GregorianCalendar(year, month, day).getTime());
    }

    /**
     * Two shown dates as "yyyy-MM-dd,yyyy-MM-dd".
     */
    static String periodo(String desde, String hasta) {
        return date2string(desde) + "," + date2string(hasta);
    }

    static String base64encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reads ArrayList.toString(), e.g. "[a|1, b|2]".
     */
    static String[] str2ArrayString(String text) {
        String s = text.trim();
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
        // Empty brackets or blank text give an empty array instead of one empty item.
        if (s.trim().isEmpty()) return new String[0];
        // Items split on ", ", so an item that itself holds a comma and space comes out as two.
        return s.split(", ");
    }

    static double string2Double(String text) {
        try {
            // Null, blank or malformed text all give 0, since the null failure is caught along
            // with the parse error.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static int string2Integer(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isNumeric(String text) {
        // Optional minus, digits, then an optional fraction with at least one digit: "-1.5"
        // passes, while "1.", ".5" and "+1" do not.
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Ecuadorian cédula (10 digits) or RUC (13 digits): natural person, public entity or private
     * company, each with its check digit.
     */
    static boolean validSriId(String id) {
        // Only 10 or 13 plain digits go further, and the first two must be 1 to 24 or 30.
        if (id == null || !id.matches("\\d{10}|\\d{13}")) return false;
        int prov = Integer.parseInt(id.substring(0, 2));
        if ((prov < 1 || prov > 24) && prov != 30) return false;
        int third = id.charAt(2) - '0';
        // Below 6 the first nine digits are weighted 2, 1, 2, 1…, any product above 9 reduced by 9
        // (digit 7 at an even index gives 14, counted as 5); the tenth digit must bring the sum to
        // a multiple of ten, so sum 29 needs 1 and sum 30 needs 0.
        if (third < 6) {
            if (id.length() == 13 && id.endsWith("000")) return false;
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                int p = (id.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
                sum += p > 9 ? p - 9 : p;
            }
            return (10 - sum % 10) % 10 == id.charAt(9) - '0';
        }
        if (id.length() != 13) return false;
        // Third digit 6 uses eight weights and checks the ninth digit, 9 uses nine and checks the
        // tenth, and 7 or 8 is refused.
        if (third == 6)
            return !id.endsWith("0000") && mod11(id, new int[]{3, 2, 7, 6, 5, 4, 3, 2});
        if (third == 9)
            return !id.endsWith("000") && mod11(id, new int[]{4, 3, 2, 7, 6, 5, 4, 3, 2});
        return false;
    }

    /**
     * The digit after the weighted ones must be 11 - sum % 11 (0 for 11; 10 is never valid).
     */
    private static boolean mod11(String id, int[] coef) {
        int sum = 0;
        for (int i = 0; i < coef.length; i++) sum += (id.charAt(i) - '0') * coef[i];
        // Sum 100 leaves remainder 1, check 10, never valid; sum 121 leaves 0, check 11, taken as
        // 0.
        int check = 11 - sum % 11;
        if (check == 11) check = 0;
        return check < 10 && check == id.charAt(coef.length) - '0';
    }

    /**
     * SRI access key of an invoice: date ddMMyyyy, "01", RUC, ambiente "1" (pruebas), series,
     * secuencial, an 8-digit numeric code and tipo de emisión "1", then the modulo-11 digit.
     */
    static String getCAInvoice(Context ctx, String secuencial) {
        new App(ctx);
        // RUC is left-padded with zeros to 13 characters and the secuencial to 9; a longer value
        // is not cut.
        String ruc = String.format("%13s", App.get(App.cbRUC)).replace(' ', '0');
        String sec = String.format("%9s", secuencial.trim()).replace(' ', '0');
        String codigo = String.format(Locale.US, "%08d", new Random().nextInt(100000000));
        String key = format(new Date(), "ddMMyyyy") + "01" + ruc + "1" + UserClass.get_seriepv() + sec + codigo + "1";
        int sum = 0, coef = 2;
        // Weights 2, 3, 4, 5, 6, 7 repeat from the rightmost digit leftwards.
        for (int i = key.length() - 1; i >= 0; i--) {
            sum += (key.charAt(i) - '0') * coef;
            coef = coef == 7 ? 2 : coef + 1;
        }
        int check = 11 - sum % 11;
        if (check == 11) check = 0;
        // Unlike mod11, a result of 10 is not refused here but written as 1.
        if (check == 10) check = 1;
        return key + check;
    }

    /**
     * Document key: milliseconds (raised by one when a call repeats the last value), then the
     * section digit and five digits of the salesman.
     */
    static synchronized long idUnico(int section, int salesman) {
        // Two calls in the same millisecond get t and t + 1, and a clock moving backwards still
        // yields rising keys, as long as the keys come through this method.
        long t = Math.max(System.currentTimeMillis(), lastKeyTime + 1);
        lastKeyTime = t;
        // t = 1000, section 3 and salesman 42 give 1000300042; section keeps its last digit and
        // salesman its last five, and t * 1000000 fits in a long while t stays below about 9.2e12.
        return t * 1000000L + (section % 10) * 100000L + salesman % 100000;
    }

    static String latLng2String() {
        return latitude + "," + longitude;
    }

    static String repeat(String text, int times) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < times; i++) s.append(text);
        return s.toString();
    }

    static String delLast(String text) {
        // "12" gives "1", while "5" or "" gives "0", so the result is never empty.
        String s = text.length() > 0 ? text.substring(0, text.length() - 1) : "";
        return s.isEmpty() ? "0" : s;
    }

    static String proper(String text) {
        StringBuilder s = new StringBuilder();
        boolean start = true;
        for (char c : text.toCharArray()) {
            s.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Uppercases the first character and each one after whitespace and lowercases the
            // rest: "ab CD" gives "Ab Cd".
            start = Character.isWhitespace(c);
        }
        return s.toString();
    }

    /**
     * Safe inside a JSON string literal: backslash and quote escaped, control characters dropped.
     */
    static String fix_str(String text) {
        if (text == null) return "";
        // Backslashes are doubled before quotes are escaped, since the other order would double
        // the backslash added before each quote; control characters are removed, not escaped, so a
        // newline disappears.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1F]", "");
    }

    /**
     * Boxes and units ("2:5") when the order is taken by boxes, else the quantity itself, which
     * the quantity dialog reads back as a number.
     */
    static String show_cant(double cantidad, int caja, int unds) {
        // With porcajas set, caja and unds form "2:5"; otherwise the double prints as Java writes
        // it, e.g. 3.0.
        return App.porcajas ? caja + ":" + unds : String.valueOf(cantidad);
    }
}
