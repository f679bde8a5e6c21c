/*
 * Holds the currently selected customer as static state: set copies the id column and each
 * ClientClass.saveFields column from a cursor row into a shared table that get reads back.
 */
package selmetro.com.visualplus;

import android.database.Cursor;

import java.util.Hashtable;

public class ClassCustomer {

    static String id;

    private static Hashtable<String,String> fields = new Hashtable<String,String>();

    static void set(Cursor row){
        id = row.getString(row.getColumnIndex( M.d_idcust[0]));
        fields.put(M.d_idcust[0],id);
        for (int i=0;i<ClientClass.saveFields.length;i++){
            fields.put(ClientClass.saveFields[i][0],
                    row.getString(row.getColumnIndex(ClientClass.saveFields[i][0])));
        }
    }

    public static String get(String key){
        return fields.get(key);
    }


}
