/*
 * Holds the header fields of one invoice in a Hashtable and writes them to the "invoice" table
 * through HelperDB. d_new fills defaults from the current user, customer, clock and location,
 * generates a new key and inserts at once. After inserting, db_insert copies the new row id into
 * the fields and InvoiceClass. Update and delete select the row by the key held in InvoiceClass,
 * not by their id argument.
 */
package selmetro.com.visualplus;

import android.content.Context;

import java.util.Hashtable;

public class InvoiceView implements HelperDBinterfase {
	private Context context;
	private Hashtable<String, String> fields = new Hashtable<String, String>();
	private HelperXML xml;
	private HelperDB db;

	InvoiceView (Context context, HelperDB db, HelperXML xml) {
		this.db = db;
		this.xml = xml;
		this.context = context;
	}

	void d_new () {
		// Starts at index 1, so the first entry of d_fields_invoice is not reset to empty here.
		for (int i=1; i<M.d_fields_invoice.length; i++)
			fields.put(M.d_fields_invoice[i][0], "");
		int idtype = 0;
		// Type 1 for online sales, else 0, written to InvoiceClass and to the fields so both
		// agree.
		if (UserClass.get_venta_en_linea()) idtype = 1;
		InvoiceClass.setIdtype(idtype);
		// The key is generated before the fields are filled, so the stored llave is this new key.
		InvoiceClass.setLlave(HelperDB.newKey(1, UserClass.get_idsalesman()));
		fields.put(M.d_type[0], String.valueOf(idtype));
		fields.put(M.d_llave[0], InvoiceClass.getLlave());
		fields.put(M.d_claveacceso[0], "");
		fields.put(M.d_idcustomer[0], ClassCustomer.get(M.d_id[0]));
		fields.put(M.d_idsalesman[0], UserClass.get_idsalesman());
		fields.put(M.d_idbodega[0], UserClass.get_idbodega());
		fields.put(M.d_iduser[0], UserClass.get_id());
		fields.put(M.d_fecha_ini[0], Tools.getDate());
		fields.put(M.d_hora_ini[0], Tools.getHora());
		fields.put(M.d_pvp[0], ClassCustomer.get(M.d_pvpcust[0]));
		fields.put(M.d_nota[0], "");
		fields.put(M.d_subtx[0], "0.00");
		fields.put(M.d_subt0[0], "0.00");
		fields.put(M.d_iva[0], "0.00");
		fields.put(M.d_piva[0], "0.00");
		fields.put(M.d_total[0], "0.00");
		fields.put(M.d_serie[0], UserClass.get_seriepv());
		fields.put(M.d_numdoc[0], "0");
		fields.put(M.d_n_rows[0], "0");
		fields.put(M.d_n_cant[0], "0");
		fields.put(M.d_sync[0], "0");
		fields.put(M.d_void[0], "0");
		fields.put(M.d_longitude[0], String.valueOf(Tools.longitude));
		fields.put(M.d_latitude[0], String.valueOf(Tools.latitude));
		fields.put(M.d_idruta[0], ClassCustomer.get(M.d_idruta[0]));
		fields.put(M.d_idzona[0], ClassCustomer.get(M.d_idzona[0]));
		fields.put(M.d_cliente[0], ClassCustomer.get(M.d_namecust[0]));
		fields.put(M.d_ruc[0], ClassCustomer.get(M.d_ruc[0]));
		fields.put(M.d_address[0], ClassCustomer.get(M.d_address[0]));
		fields.put(M.d_phone[0], ClassCustomer.get(M.d_phone[0]));
		// The invoice row is inserted at creation, so it exists in the database before any detail
		// line is added.
		db_insert();
	}

	public String get(String item) {return fields.get(item);}
	@Override
	public void db_insert () {
		db.insert("invoice", M.d_fields_invoice, fields);
		// Reads HelperDB.lastId right after the insert, so it picks up the id of this row.
		fields.put(M.d_id[0], String.valueOf(HelperDB.lastId));
		InvoiceClass.setId(HelperDB.lastId);
	}
	@Override
	public void db_update (String id) {
		// The id argument is unused; InvoiceClass must hold this invoice's key, or another
		// invoice's row is updated.
		db.update("invoice", M.d_fields_invoice, fields, InvoiceClass.getCondWhere());
	}
	@Override
	public void db_delete (String id) {
		// Runs the "invoice_delete" SQL template with its _llave_ placeholder replaced by the
		// current key.
		db.sqlexec(xml.getValue("invoice_delete").replace("_llave_", InvoiceClass.getLlave()));
	}
}
