/*
 * Builds the JSON text sent to the server and reads typed values out of a received JSON object.
 * jsonSql turns one row of field names and values into a single-row document, and jsonSqlSet turns
 * a whole Cursor into one. Both use the shape {"length":n,"campos":[...],"data":[...]}. The g*
 * readers store their result in the static e* fields and report success as a boolean, so a caller
 * checks the return value before reading the matching field.
 */
package selmetro.com.visualplus;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class HelperJson extends JSONObject {

    /**
     * Shared by all instances and created only by the constructor, so jsonSql needs at least one
     * HelperJson to have been built first; each new instance replaces the lists.
     */
    private static ArrayList<String> db_field;
    private static ArrayList<String> db_data;

    static boolean eBoolean;
    static int eInt;
    static String eString;

    HelperJson(String json) throws JSONException {
        super(json);
        db_field = new ArrayList<>();
        db_data = new ArrayList<>();
    }

    private static void set_db(String [][] db, String [] values) {
        db_field.clear();
        db_data.clear();

        for (int i = 0; i < db.length ; i++) {
            db_field.add(db[i][0]);
            db_data.add(values[i]);
        }
    }

    private static void set_db_field(String [][] db) {
        db_field.clear();
        for (String[] aDb : db) {
            db_field.add(aDb[0]);
        }
    }

    static String jsonSql(String [][] db, String [] values) {
        set_db(db, values);
        StringBuilder str = new StringBuilder();

        // Fields a, b with values x, y give {"length":1,"campos":["a","b"],"data":["x","y"]};
        // values needs at least as many entries as db has rows.
        str.append("{\"length\":1");
        str.append(",\"campos\":[");
        for (int i = 0; i < db.length ; i++) {
            if (i > 0) { str.append(","); }
            str.append("\"").append(db[i][0].trim()).append("\"");
        }
        str.append("],\"data\":[");
        for (int i = 0; i < db_field.size() ; i++) {
            if (i > 0) { str.append(","); }
            str.append("\"").append(Tools.fix_str(String.valueOf(values[i]).trim())).append("\"");
        }
        str.append("]}");
        return str.toString();
    }

    public static String jsonSqlSet(Cursor rs) {
        String [] vCampo = rs.getColumnNames();

        StringBuilder str = new StringBuilder();

        str.append("{\"length\":" + String.valueOf( rs.getCount()));
        str.append(",\"campos\":[");
        for (int i = 0; i < vCampo.length ; i++) {
            if (i > 0) { str.append(","); }
            str.append("\"").append(vCampo[i].trim()).append("\"");
        }
        str.append("],\"data\":[");
        // Each row becomes a nested array, so data is an array of arrays; an empty cursor gives
        // "data":[] with length 0.
        if (rs.moveToFirst()) {
            str.append(jsonSqlRow(vCampo,rs));
            while(rs.moveToNext()) {
                str.append(",");
                str.append(jsonSqlRow(vCampo, rs));
            }
        }
        str.append("]}");
        return str.toString();
    }

    static String jsonSqlRow(String [] vCampo, Cursor rs) {
        String cData;

        StringBuilder str = new StringBuilder();

        str.append("[");
        for (int i = 0; i < vCampo.length ; i++) {
            if ( i > 0 ) { str.append(","); }
            str.append("\"");
            cData = rs.getString(rs.getColumnIndex( vCampo[i] ) );
            cData = Tools.fix_str(cData);
            str.append(cData);
            str.append("\"");
        }

        str.append("]");
        return str.toString();
    }

    boolean gString(String key) {
        try {
            eString = this.getString(key);
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    boolean gBoolean(String key) {
        try {
            // Only the string "1" counts as true; a missing key leaves eBoolean unchanged and
            // returns false.
            eBoolean = this.getString(key).equals("1");
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    boolean gInt(String key) {
        try {
            eInt = this.getInt(key);
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
