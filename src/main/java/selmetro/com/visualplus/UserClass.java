/*
 * Keeps the logged-in user's profile in static fields for the whole process. set fills them from a
 * JSON string, and static getters read them. set first resets everything through clear, then
 * copies only the keys that HelperJson reports as present, so a missing key keeps its clear value.
 * The initial field values hold only until the first set. clear empties seriepv, idsalesman and
 * idbodega, which start as "001001", "0" and "0".
 */
package selmetro.com.visualplus;

import org.json.JSONException;

class UserClass {
    private static String
            id = "0",
            name = "",
            login = "",
            password = "",
            emailuser = "",
            seriepv = "001001";
    private static String
            idbodega = "0",
            idsalesman = "0";
    private static boolean
            multibodega = false,
            lprint = true;
    private static String
            hora_i = "08H00",
            hora_f = "18H00";
    private static int anchoPrn = 58;
    private static boolean venta_en_linea = false;
    private static boolean habilitarpvp = true;
    private static String pvp = "1";
    private static boolean lprom_multiples = true;
    private static String bi_menu = "";

    /**
     * Returns true when all keys were checked and false on JSONException. In that case the fields
     * stay reset, apart from any keys copied before the exception.
     */
    static boolean set(String sJson) {
        clear();
        try {
            HelperJson json = new HelperJson(sJson);
            // Each gString, gBoolean or gInt check leaves its value in a shared static of
            // HelperJson, so it is read right after its own check.
            if (json.gString("id")) id = HelperJson.eString;
            if (json.gString("name")) name = HelperJson.eString;
            if (json.gString("login")) login = HelperJson.eString;
            if (json.gString("password")) password = HelperJson.eString;
            if (json.gString("emailuser")) emailuser = HelperJson.eString;
            if (json.gString("seriepv")) seriepv = HelperJson.eString;
            if (json.gString("idsalesman")) idsalesman = HelperJson.eString;
            if (json.gString("idbodega")) idbodega = HelperJson.eString;
            if (json.gString("pvp")) pvp = HelperJson.eString;
            if (json.gBoolean("multibodega")) multibodega = HelperJson.eBoolean;
            if (json.gBoolean("lprint")) lprint = HelperJson.eBoolean;
            if (json.gString("hora_i")) hora_i = HelperJson.eString;
            if (json.gString("hora_f")) hora_f = HelperJson.eString;
            // tipo_prn 0 or 1 gives a 58 width and anything above 1 gives 80. Without tipo_prn the
            // width stays at clear's 58.
            if (json.gInt("tipo_prn")) {
                anchoPrn = 58;
                if (HelperJson.eInt > 1) anchoPrn = 80;
            }
            if (json.gBoolean("venta_en_linea")) venta_en_linea = HelperJson.eBoolean;
            if (json.gBoolean("habilitarpvp")) habilitarpvp = HelperJson.eBoolean;
            if (json.gBoolean("lprom_multiples")) lprom_multiples = HelperJson.eBoolean;
            if (json.gString("bi_menu")) bi_menu = HelperJson.eString;
            return true;
        } catch (JSONException ignored) {
        }
        return false;
    }

    private static void clear() {
        id = "0";
        name = "";
        login = "";
        password = "";
        emailuser = "";
        seriepv = "";
        idsalesman = "";
        idbodega = "";
        pvp = "1";
        hora_i = "08H00";
        hora_f = "18H00";
        multibodega = false;
        lprint = true;
        anchoPrn = 58;
        venta_en_linea = false;
        habilitarpvp = true;
        lprom_multiples = true;
        bi_menu = "";
    }

    static String get_id() {
        return id;
    }

    static String get_name() {
        return name;
    }

    public static String get_login() {
        return login;
    }

    public static String get_password() {
        return password;
    }

    public static String get_emailuser() {
        return emailuser;
    }

    /**
     * Ignores the seriepv field and uses the cbSerie setting instead. Blank becomes 001001, then
     * the text is parsed as an integer and padded with zeros to six digits, so "1001" gives
     * "001001". Non-numeric text throws NumberFormatException.
     */
    static String get_seriepv() {
        String serie = App.get(App.cbSerie).trim();
        if (serie.equals("")) {
            serie = "001001";
        }
        return String.format("%06d", Integer.valueOf(serie));
    }

    static String get_idsalesman() {
        return idsalesman;
    }

    static String get_idbodega() {
        return idbodega;
    }

    public static String get_pvp() {
        return pvp;
    }

    public static boolean get_multibodega() {
        return multibodega;
    }

    public static boolean get_imprimir() {
        return lprint;
    }

    public static String get_hora_i() {
        return hora_i;
    }

    public static String get_hora_f() {
        return hora_f;
    }

    public static int get_anchoPrn() {
        return anchoPrn;
    }

    public static boolean get_venta_en_linea() {
        return venta_en_linea;
    }

    public static boolean get_habilitarpvp() {
        return habilitarpvp;
    }

    /**
     * Returns the lprom_multiples flag from the profile.
     */
    public static boolean promEnabled() {
        return lprom_multiples;
    }

    public static String bi_menu() {
        return bi_menu;
    }
}
