/*
 * Activity for editing one invoice detail line. onCreate reads the action, detail id, item id and
 * key from the intent and stores the ids in InvoiceClass, then loads the line through an
 * InvoiceControler, creating it first when the action is "new". Keypad taps in click build box and
 * unit quantities digit by digit, switch the price level and open the discount dialog, whose
 * result comes back through callBack. The static operacion decides which field receives the
 * digits. Save hands control back to InvoiceActivity, and delete removes the line by its detail
 * id.
 */
package selmetro.com.visualplus;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class InvoiceDetForm extends ActivityTask {

	/**
	 * Static, so the choice survives across instances: 1 boxes, 2 units, 4 discount; 3 is tested
	 * only by the decimal-point key.
	 */
	static int operacion = 1;
	/**
	 * Levels 1 to 5 show as letters via (char)(pvpType+64), so 3 shows "PVP C".
	 */
	public static int pvpType = 1;
	private HelperDB db;
	private ImageView main_img;
	private HolderAdapter h;
	private HelperXML xml;
	Activity activity;
	private HelperHtmlTask Task = null;
	InvoiceControler d_edit;
	Button bTotal, bPvp;
	public Float oldcant = 0f;
	private String mIditem;
	String iddet = "0";

	private String llave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoicedet_edit_uc);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mFormView = findViewById(R.id.edit_form);
		mProgressView = findViewById(R.id.task_progress);

		db = new HelperDB(this);
		xml = new HelperXML(this);
		activity = this;

		// recibe accion y clave del registro
		String action = getIntent().getExtras().getString("action");
		iddet = getIntent().getExtras().getString("iddet");
		String iditem = getIntent().getExtras().getString("iditem");
		llave = getIntent().getExtras().getString("llave");
		InvoiceClass.setLlave(llave);
		d_edit = new InvoiceControler(this, mFormView, db, xml);
		InvoiceClass.setIddet(iddet);
		d_edit.setCurrentItem(iditem);
		mIditem = iditem;
		bTotal = mFormView.findViewWithTag("txtTotal");
		bPvp = mFormView.findViewWithTag(getString(R.string.bPvp));
		if (action.equals("new")) d_edit.d_new(iditem);
		// The line is loaded by the detail id now held in InvoiceClass, not the extra, and iddet
		// is reread afterwards so the field matches what was loaded.
		d_edit.load(Integer.valueOf(InvoiceClass.getIddet()));
		iddet = InvoiceClass.getIddet();
		// The line's own quantity is already counted in ventas, so it is available to this edit.
		oldcant = d_edit.cantidad;
		pvpType = d_edit.getPvp();
		bPvp.setText("PVP " + (char)(pvpType+64));
		// String copies of price and discount that the keypad and dialog edit as text.
		d_edit.sprecio = String.valueOf(d_edit.precio);
		d_edit.spdesc = String.valueOf(d_edit.pdesc);
		FloatingActionButton fab = findViewById(R.id.fabSave);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// App.activityTaskBase must be an InvoiceActivity here, or the cast throws
				// ClassCastException.
				InvoiceActivity invoiceActivity = (InvoiceActivity) App.activityTaskBase;
				invoiceActivity.callBack("show_edit_uc");
				finish();
			}
		});
		FloatingActionButton fabDelete = findViewById(R.id.fabDelete);
		fabDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d_edit.db_delete(iddet);
				Toast.makeText(activity, "Eliminado " + iddet, Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		if (db.getRow("select * from item where id=" + iditem)) {
			double iva = 1;
			// When the item's iva flag is 1, all four buttons show prices multiplied by App.npIva,
			// rounded to 4 places.
			if (db.geti("iva")==1) iva = App.npIva;
			setpvp(mFormView.findViewWithTag("pvpA"), "A", "pvp1", iva);
			setpvp(mFormView.findViewWithTag("pvpB"), "B", "pvp2", iva);
			setpvp(mFormView.findViewWithTag("pvpC"), "C", "pvp3", iva);
			setpvp(mFormView.findViewWithTag("pvpD"), "D", "pvp4", iva);
		}
		bTotal.setText("Total $ " + String.valueOf(d_edit.compute()));
	}

	public void downloadImg(View view) {
		if (Tools.isConnected(this)) {
			main_img = findViewById(R.id.main_img);
			// Builds the image URL from the stored RUC and item id; the download is tried only
			// when connected.
			String URL = "https://www.shop.example/imgStore/" + App.get(App.cbRUC) + "/a" + mIditem + ".webp";
			new HelperImg(this, main_img, URL);
			Tools.toast_show(this, URL);
		}
	}

	void setpvp (TextView boton, String letra, String idpvp, double iva) {
		boton.setText(letra + " " + Tools.round(db.getf(idpvp) * iva, 4));
	}
	void setPvpText () {
		// Skips levels whose price is zero, moving upward; a zero price at level 5 wraps to 1
		// without checking level 1 again. Level 2 with a zero B price and a non-zero C price ends
		// at 3.
		if (pvpType == 1 && d_edit.getPrecio(pvpType)==0) pvpType++;
		if (pvpType == 2 && d_edit.getPrecio(pvpType)==0) pvpType++;
		if (pvpType == 3 && d_edit.getPrecio(pvpType)==0) pvpType++;
		if (pvpType == 4 && d_edit.getPrecio(pvpType)==0) pvpType++;
		if (pvpType == 5 && d_edit.getPrecio(pvpType)==0) pvpType=1;
		bPvp.setText("PVP " + (char)(pvpType+64));
	}

	/* Clic en los botones del teclado, cantidades y precios */
	public void click(View v) {
		// Unknown tags leave i at -1, so neither switch case runs, but the quantity, stock and
		// total steps below still do.
		int i=-1;
		String sdig="", tag = v.getTag().toString();
		String scaja = d_edit.fields.get(M.d_caja[0]).trim();
		String sunds = d_edit.fields.get(M.d_unds[0]).trim();

		switch (tag) {
			case "b0": i = 0; break;
			case "b1": i = 1; break; case "b2": i = 2; break;
			case "b3": i = 3; break; case "b4": i = 4; break;
			case "b5": i = 5; break; case "b6": i = 6; break;
			case "b7": i = 7; break; case "b8": i = 8; break;
			case "b9": i = 9; break; case "bDel": i = 10; break;
			case "bCaja": i = 11; break; case "bUnds": i = 12; break;
			case "bDesc": i = 13; break; case "bPoint": i = 14; break;
			case "bPvp": i = 15; break; case "pvpA": i = 16; break;
			case "pvpB": i = 17; break; case "pvpC": i = 18; break;
			case "pvpD": i = 19; break; case "pvpE": i = 20; break;
		}
		switch (i) {
			case  0: case  1: case  2: case 3: case  4: case 5: case  6: case 7: case  8: case 9:
				// The digit is appended to the current text, so box text "1" plus key "2" gives
				// caja 12.
				sdig = tag.substring(1, 2);
				if (operacion==1) d_edit.caja = Integer.valueOf(scaja + sdig);
				if (operacion==2) d_edit.unds = Integer.valueOf(sunds + sdig);
				break;
			case 10:
				if (operacion==1) d_edit.caja = Integer.valueOf(Tools.delLast(scaja));
				if (operacion==2) d_edit.unds = Integer.valueOf(Tools.delLast(sunds));
				break;
			case 11: operacion = 1; break;
			case 12: operacion = 2; break;
			case 13:
				operacion = 4;
				Tools.dialogInput(this, "% Desc. Unitario", d_edit.spdesc, "bDesc", (InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL));
				break;
			case 14:
				if (operacion==3) { if (!d_edit.sprecio.contains(".")) d_edit.sprecio += "."; }
				if (operacion==4) { if (!d_edit.spdesc.contains(".")) d_edit.spdesc += "."; }
				break;
			// Cycles 5 back to 1, then setPvpText skips levels with no price.
			case 15: pvpType++;
				if (pvpType>5) pvpType = 1;
				setPvpText();
				d_edit.changePvp(pvpType);
				break;
			case 16: pvpType = 1;
				setPvpText();
				d_edit.changePvp(pvpType); break;
			case 17: pvpType = 2;
				setPvpText();
				d_edit.changePvp(pvpType); break;
			case 18: pvpType = 3;
				setPvpText();
				d_edit.changePvp(pvpType); break;
			case 19: pvpType = 4;
				setPvpText();
				d_edit.changePvp(pvpType); break;
			case 20: pvpType = 5;
				setPvpText();
				d_edit.changePvp(pvpType); break;
		}
		// Total units are boxes times units per box plus loose units, so 2 boxes of 12 plus 3
		// gives 27.
		d_edit.cantidad = (float) (d_edit.caja * d_edit.uc + d_edit.unds);

		getStock();
		if (UserClass.get_venta_en_linea()) {
			// In online sales the limit is current stock plus the quantity this line already held,
			// so stock 10 and oldcant 5 allow up to 15. Over the limit, any key but delete returns
			// before the total is recomputed, while delete goes on so the quantity can be lowered.
			if (d_edit.cantidad > d_edit.stock + oldcant) {
				Toast.makeText(this, "Sin stock suficiente", Toast.LENGTH_LONG).show();
				if (!tag.equals("bDel")) return;
			}
		}
		d_edit.pdesc = Float.valueOf(d_edit.spdesc);
		bTotal.setText("Total $ " + String.valueOf(d_edit.compute()));
		// Reload the line, then record its quantity as oldcant for the next keypress's stock
		// check.
		d_edit.load(Integer.valueOf(InvoiceClass.getIddet()));
		getStock();
		oldcant = d_edit.cantidad;
	}

	/**
	 * Re-selects the item stored in InvoiceClass on d_edit; click calls this before reading
	 * d_edit.stock.
	 */
	public void getStock () {
		d_edit.setCurrentItem(InvoiceClass.getIditem());
	}

	@Override
	public void callBack(String... args) {
		super.callBack(args);
		String sdesc;
		if (args.length > 0) {
			// The discount dialog answers with tag "bDesc" and the typed text in args[1]; empty
			// text becomes "0", and "5" gives pdesc 5.0 and spdesc "5.0".
			if (args[0].equals("bDesc")) {
				sdesc = args[1];
				if (sdesc.equals("")) sdesc = "0";
				d_edit.pdesc = Float.valueOf(sdesc);
				d_edit.spdesc = String.valueOf(d_edit.pdesc);
				bTotal.setText("Total $ " + String.valueOf(d_edit.compute()));
				return;
			}
		}
		if (args.length > 1) {
			if (args[1].equals(M.c_HtmlTask)) { }
		}
	}
}
