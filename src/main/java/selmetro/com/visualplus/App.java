/*
 * Keeps app-wide state for the other screens in static fields: fixed settings, remembered filter
 * positions, print and Bluetooth handles, and a key-value table of user settings. Constructing an
 * App with a Context fills that table from the "App" shared preferences, and the static get and
 * put read and write it from anywhere. saveAllSharedPreferences and saveSharedPreferences write
 * only to the preferences. So get keeps returning the old values until loadAllSharedPreferences
 * runs again, for example through a new App.
 */
package selmetro.com.visualplus;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

import org.json.JSONObject;

final class App {
    /**
     * Multiplier form of pIva: a 12 percent rate gives 1 + 12/100 = 1.12.
     */
    static final double npIva = 1.12;
    static final int pIva = 12;
    static final String version = "VisualPlus www.vendor.example"; //Version
    static final String SHARED_PREFERENCES_NAME = "App";
    static final String UserConfig = "UserConfig";
    static final String cbRUC = "cbRUC";
    static final String cbPhone = "cbPhone";
    static final String cbWebSite = "cbWebSite";
    static final String cbWeb = "cbWeb";
    static final String cbLoginUser = "cbLoginUser";
    static final String cbSerie = "cbSerie";
    static final String cbNombreComercial = "cbNombreComercial";
    static final String cbRazonSocial = "cbRazonSocial";
    static final String cbDireccion = "cbDireccion";
    static final String cbContEspecial = "cbContEspecial";
    static final int maxRecs = 500;
    static final String HOST_MOVIL = "https://orders.example/gs3/movil/";
    static final String HOST_TOOLS = "https://orders.example/gs3/tools/";

    static final String sync_symbol = " \u2714 "; //Tool sync
    static final String print_symbol = " \uD83D\uDDA8 "; //Print printer sign
    static final String nosync_symbol = " \uD83D\uDD01 "; //Print cycle sign
    static final String stop_symbol = " \uD83D\uDED1 ";// sign stop

    public static boolean lresumir = true;
    public static int regulador = 0 ;
    public static int invoiceRun = 0 ;
    public static PrintActivity printActivity=null;

    static boolean connected=true;
    static boolean porcajas=true;
    static boolean lsync=false;
    /**
     * Spinner positions for the customer list, saved by ClientActivity.consulta and restored in
     * its onCreate; as statics they last only while the process lives.
     */
    static int syncPos=2;
    static int atenPos=2;
    static int tipoPos=2;
    static int diasPos=0;
    static int rutaPos=0;
    static String respWs="";

    public static String tipoPrint="";
    public static String llavePrint="";
    public static String titlePrint="";

    /**
     * Order matters: loadAllSharedPreferences gives the first four keys their own defaults and
     * loads the rest from index 4 on.
     */
    static final String saveFields[] = new String[]{
            cbWebSite, cbLoginUser, cbSerie, UserConfig, cbRUC, cbRazonSocial, cbNombreComercial, cbDireccion, cbWeb, cbPhone,
            cbContEspecial};

    // defining & initialize variables to global variables
    static String mConnectedDeviceName = null;// Name of the connected device
    static BluetoothAdapter mBluetoothAdapter = null;// Local Bluetooth adapter
    static BluetoothService mService = null;// Member object for the chat services

    static ActivityTask activityTaskBase;

    private static Hashtable<String, String> fields = new Hashtable<>();
    private static boolean connectedDevice = false;
    private Context context;

    App(Context context) {
        this.context=context;
        loadAllSharedPreferences();
    }

    public void loadAllSharedPreferences() {
        SharedPreferences config = this.context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        fields.put(cbWebSite, config.getString(cbWebSite, "prueba"));
        fields.put(cbLoginUser, config.getString(cbLoginUser, "admin"));
        fields.put(cbSerie, config.getString(cbSerie, "001001"));
        fields.put(UserConfig, config.getString(UserConfig, "{}"));

        // Starts at 4 because cbWebSite, cbLoginUser, cbSerie and UserConfig were loaded above;
        // the remaining keys default to an empty string.
        for (int i = 4; i < saveFields.length; i++) {
            put(saveFields[i], config.getString(saveFields[i], ""));
        }
    }

    static boolean isConnectedDevice() {
        return connectedDevice;
    }

    static void setConnectedDevice(boolean connecteddevice) {
        connectedDevice = connecteddevice;
    }


    /**
     * Returns the trimmed value, or an empty string for a null or unknown key; the null check is
     * needed because Hashtable.get throws on a null key.
     */
    public static String get(String key){
        String fallback="";
        if(key==null)
            return "";
        String ret=fields.get(key);
        if( ret == null)
            return fallback;
        else
            return ret.trim();
    }

    /**
     * Hashtable rejects null keys and values, so a null here throws NullPointerException.
     */
    public static void put(String key,String value)
    {
        fields.put(key,value);
    }


    /**
     * A key missing from json is stored as an empty string, replacing any value saved before; the
     * in-memory table is not touched.
     */
    public void saveAllSharedPreferences(JSONObject json) {
        for(int i=0;i<saveFields.length;i++){
            String key=saveFields[i];
            String value="";
            try {
                value = json.getString(key);
            } catch(Exception  ignored ) { }
            saveSharedPreferences(key,value);
        }
    }

    /**
     * Each call commits one key through its own editor, and apply writes it to disk in the
     * background.
     */
    public void saveSharedPreferences(String key,String value) {
        SharedPreferences config = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Accepts messages shaped login|resp|payload: with login "admin", "admin|resp|OK" sets respWs
     * to "OK". Another login, a second part other than resp, or fewer than three parts leaves
     * respWs unchanged.
     */
    public void saveRespWs(String msg){
        String amsg[]= msg.split("\\|");
        String login=get(cbLoginUser);
        if(amsg.length>2 && amsg[0].equals(login) && amsg[1].equals("resp"))
            respWs=amsg[2];
    }

}
