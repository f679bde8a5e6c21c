/*
 * Holds shared constants: button tags, action names, and column descriptors used to read SQLite
 * cursor rows. Each descriptor pairs a column name with a one-letter type code. put walks an array
 * of descriptors, reads each column from the cursor's current row with the getter that the code
 * selects, and returns the values as strings keyed by column name. d_fields_invoice is one such
 * array, covering the invoice columns.
 */
package selmetro.com.visualplus;

import android.database.Cursor;

import java.util.Hashtable;

public final class M {

	/**
	 * Each b* constant holds its own name as its value.
	 */
	static final String bCaja  = "bCaja";
	static final String bDel  = "bDel";
	static final String bDesc  = "bDesc";
	static final String bPoint = "bPoint";
	static final String bPvp   = "bPvp";
	static final String bUnds  = "bUnds";

	public static final boolean DEBUG = true;

	// fields
	static final String c_HtmlTask = "HtmlTask";
	static final String c_action   = "action";
	static final String c_action_edit = "edit";
	static final String c_action_new = "new";

	static final String c_editnota = "editnota";

	/**
	 * Each d_ pair is {column name, type code}: "I" is read as int, "D" as double, "L" as long,
	 * and any other code, such as "C", as a string.
	 */
	static final String[] d_claveacceso = {"claveacceso", "C"};
	static final String[] d_type = {"tipo", "I"}; // tipo documento en invoice
	static final String[] d_iduser = {"iduser", "I"};
	static final String[] d_fecha_ini = {"fecha_ini", "C"};
	static final String[] d_hora_ini = {"hora_ini", "C"};
	static final String[] d_fecha_fin = {"fecha_fin", "C"};
	static final String[] d_hora_fin = {"hora_fin", "C"};
	static final String[] d_nota = {"nota", "C"};
	static final String[] d_subtx = {"subtx", "D"};
	static final String[] d_subt0 = {"subt0", "D"};
	static final String[] d_longitude = {"longitude", "D"};
	static final String[] d_latitude = {"latitude", "D"};
	static final String[] d_serie = {"serie", "I"};
	static final String[] d_numdoc = {"numdoc", "I"};
	static final String[] d_n_rows = {"n_rows", "I"};
	static final String[] d_n_cant = {"n_cant", "I"};
	static final String[] d_sync = {"sincronizado", "I"};
	static final String[] d_fact = {"facturado", "I"};
	static final String[] d_void = {"void", "I"};

	static final String[] d_id = {"id", "I"};
	/**
	 * The only descriptor using the "L" code, so put reads it with getLong and keeps values beyond
	 * the int range.
	 */
	static final String[] d_llave = {"llave", "L"};     
	static final String[] d_orden = {"orden", "I"};    
	static final String[] d_iditem = {"iditem", "I"};
    static final String[] d_pvp = {"pvp", "I"};
	static final String[] d_precio = {"precio", "D"}; // precio de lista
    static final String[] d_piva = {"piva", "I"}; // iva
	static final String[] d_iva = {"iva", "D"};
    static final String[] d_pdesc = {"pdesc", "D"}; // porc  descuento
	static final String[] d_descunit = {"descunit", "D"};
    static final String[] d_cantidad = {"cantidad", "D"};
    static final String[] d_subtotal = {"subtotal", "D"}; // precioxcantidad
    static final String[] d_total =    {"total", "D"};    // subtotxiva
    static final String[] d_uc = {"uc", "I"};
    static final String[] d_unds = {"unds", "I"};
    static final String[] d_caja = {"caja", "I"};

	static final String[] d_idgrupo = {"idgrupo",    "I"};
	static final String[] d_idbrand = {"idbrand",    "I"};
	static final String[] d_idsupplier = {"idsupplier", "I"};
	static final String[] d_idcustomer = {"idcustomer", "I"};
	static final String[] d_idsalesman = {"idsalesman", "I"};
	static final String[] d_idbodega = {"idbodega",   "I"};
	static final String[] d_idruta = {"idruta", "I"};
	static final String[] d_idzona = {"idzona", "I"};
    static final String[] d_itemname = {"itemname", "C"};
    static final String[] d_unidad = {"unidad", "C"};
    static final String[] d_cubicaje = {"cubicaje", "C"};
    static final String[] d_promocion = {"promocion", "I"};
    static final String[] d_name = {"name", "C"};

    static final String[] d_pvp1 = {"pvp1", "D"};
    static final String[] d_pvp2 = {"pvp2", "D"};
    static final String[] d_pvp3 = {"pvp3", "D"};
    static final String[] d_pvp4 = {"pvp4", "D"};
    static final String[] d_pvp5= {"pvp5", "D"};

    static final String[] d_porcdesc1 = {"porcdesc1", "D"};
    static final String[] d_porcdesc2 = {"porcdesc2", "D"};
    static final String[] d_porcdesc3 = {"porcdesc3", "D"};
    static final String[] d_porcdesc4 = {"porcdesc4", "D"};
    static final String[] d_porcdesc5 = {"porcdesc5", "D"};

    /**
     * Same column name as d_iva but read as int, so a stored 16.5 comes back as "16" here and
     * "16.5" through d_iva.
     */
    static final String[] d_liva = {"iva", "I"};
    static final String[] d_stock = {"stock", "D"};
    static final String[] d_ventas = {"ventas", "D"};


    /**
     * Reads the "id" column as text, while d_id reads the same column as an int.
     */
    static final String[] d_idcust = {"id", "C"};
	static final String[] d_namecust = {"name", "C"};
	static final String[] d_cliente = {"cliente", "C"};
	static final String[] d_comercio = {"comercio", "C"};
	static final String[] d_ruc = {"ruc", "C"};
	static final String[] d_address = {"address", "C"};
	static final String[] d_city = {"city", "C"};
	static final String[] d_phone = {"phone", "C"};
	static final String[] d_codigo = {"codigo", "C"};
	static final String[] d_email = {"email", "C"};

	/**
	 * Same pair of values as d_pvp.
	 */
	static final String[] d_pvpcust  = {"pvp", "I"};
    static final String spinner_todos = "- TODOS -";


    /**
     * d_llave appears twice; put reads it twice into the same key, so the result holds one entry
     * per distinct column name.
     */
    static final String[][] d_fields_invoice = {
            M.d_id,
            M.d_type,
            M.d_llave,
            M.d_claveacceso,
            M.d_idcustomer,
            M.d_idsalesman,
            M.d_iduser,
            M.d_fecha_ini,
            M.d_hora_ini,
            M.d_fecha_fin,
            M.d_hora_fin,
            M.d_pvp,
            M.d_nota,
            M.d_idbodega,
            M.d_idruta,
            M.d_idzona,
            M.d_cliente,
            M.d_ruc,
            M.d_address,
            M.d_phone,
            M.d_subtx,
            M.d_subt0,
            M.d_iva,
            M.d_piva,
            M.d_total,
            M.d_longitude,
            M.d_latitude,
            M.d_serie,
            M.d_numdoc,
            M.d_llave,
            M.d_n_rows,
            M.d_n_cant
    };

    // Reads the given fields from the current cursor row as strings, by their type code
    static Hashtable<String, String> put (Cursor row, String[][] d_fields ){
		// Hashtable rejects null values, so a text column holding SQL NULL makes put throw a
		// NullPointerException.
		Hashtable<String, String>  fields = new Hashtable<>();
		// The cursor must already sit on a row, because every read uses its current position.
		for (String[] d_field : d_fields ){
			String key = d_field[0];
			String kvalue = "";
			switch (d_field[1]) {
				case "I" :
					// Ints are converted with String.valueOf, so a count of 3 becomes "3".
					kvalue = String.valueOf(row.getInt(row.getColumnIndex(key)));
					break;
				case "D" :
					// Doubles always keep a decimal part: 10 becomes "10.0" and 12.5 becomes
					// "12.5".
					kvalue = String.valueOf(row.getDouble(row.getColumnIndex(key)));
					break;
				case "L" :
					kvalue = String.valueOf(row.getLong(row.getColumnIndex(key)));
					break;
				default :
                    kvalue = row.getString(row.getColumnIndex(key));
			}
			// Keys are the column names, so two descriptors with the same name leave only the
			// later value.
			fields.put(key, kvalue);
		}
		return fields;
	}

}
