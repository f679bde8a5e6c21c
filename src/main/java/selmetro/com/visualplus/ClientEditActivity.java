/*
 * Form for registering or editing a customer, bound through a HolderAdapter to the customer table
 * using the field names in ClientClass.saveFields. Saving first runs the validation, then stores
 * the row identified by its RUC. A RUC lookup runs in the background through HelperHtmlTask, and
 * callBack fills the form from the server's reply; the Task field keeps only one lookup running at
 * a time.
 */
package selmetro.com.visualplus;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

public class ClientEditActivity extends ActivityTask {
	private HelperDB db;
	private HolderAdapter h; // Clase helper pantalla

	private HelperHtmlTask Task = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle("Registro de Cliente");

		mFormView     = findViewById(R.id.client_form);
		mProgressView = findViewById(R.id.task_progress);

		db = new HelperDB( this ); // Conexion db
		// valid calls the base checks first, then adds its own; each validField whose condition is
		// false marks that field with the message, and getValid gives the combined result.
		h  = new HolderAdapter( mFormView, "customer", ClientClass.saveFields, ClientClass.saveFields ) {
			@Override
			public boolean valid() {
				super.valid();

				validField( M.d_ruc[0], Tools.validSriId(getText( M.d_ruc[0] )), "RUC o Cédula Incorrecto" );
				validField( M.d_namecust[0], !Tools.isEmpty(getText( M.d_namecust[0] )), "Campo requerido" );
				// Email is optional: an empty value passes, a non-empty one must be a valid
				// address.
				validField( M.d_email[0], Tools.isEmpty(getText( M.d_email[0] )) || Tools.isValidEmailAddress(getText( M.d_email[0] )), "email incorrecto" );
				validField( M.d_address[0], !Tools.isEmpty(getText( M.d_address[0] )), "Campo requerido" );
				return getValid();
			}
		};

		FloatingActionButton fab = findViewById(R.id.fabSave);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// On failure the cursor moves to the offending view and nothing is saved.
				if( ! h.valid() ) {
					h.requestFocusView();
					return;
				}
				String ruc = h.getText( M.d_ruc[0] );
				// The RUC is quoted with sqlEscapeString and used as the condition that identifies
				// the row for saveRow.
				String cWhere = " ruc="+DatabaseUtils.sqlEscapeString(ruc);
				h.saveRow( db, cWhere );
				Snackbar.make(view, h.getText( M.d_namecust[0] )+" ha sido registrado correctamente.", Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
			}
		});

		// Carga datos de cliente opcionalmente
		String action = getIntent().getExtras().getString("action");
		// The intent must carry an "action" extra; "edit" copies each saved field from
		// ClassCustomer, any other value leaves the form empty.
		if( action.equals("edit") ) {
			for( int i=0; i<ClientClass.saveFields.length; i++ ) {
				h.setText(ClientClass.saveFields[i][0], ClassCustomer.get(ClientClass.saveFields[i][0]));
			}
		}
	}

	@Override
	public void callBack( String... params) {
		String cWebResult = params[0];
		// "__0__" means the server found no such RUC.
		if (cWebResult.equals("__0__")) {
		    Toast.makeText(getBaseContext(), "RUC/CI No encontrado!", Toast.LENGTH_SHORT).show();
		} else {
			String dato[] = cWebResult.split("\\|");
			// A hit must have exactly five pipe-separated parts: RUC, name, address, phone and
			// email; the name also fills comercio.
			if (dato.length==5) {
				h.setText( M.d_ruc[0],   dato[0]);
				h.setText( M.d_namecust[0],   dato[1]);
				h.setText( M.d_comercio[0],   dato[1]);
				h.setText( M.d_address[0], dato[2]);
				h.setText( M.d_phone[0], dato[3]);
				h.setText( M.d_email[0], dato[4]);
			} else {
				Toast.makeText(getBaseContext(), "RUC/CI No encontrado!", Toast.LENGTH_SHORT).show();
			}
			// Validating again refreshes the error marks for the filled fields.
			h.valid();
		}
		// Clearing Task lets getRuc start another lookup.
		Task = null;
	}

	public void getRuc( View v ){
		String rucFind = h.getText(M.d_ruc[0]);
		// Ignored while a lookup is running or when the RUC field is empty; when offline nothing
		// happens and no message is shown.
		if (Task!=null || rucFind.isEmpty()) {
			return;
		}

		if( Tools.isConnected(this) ) {
			Toast.makeText(getBaseContext(), "Buscando RUC/CI "+rucFind, Toast.LENGTH_SHORT).show();
			Task = new HelperHtmlTask(this, "get_ruc", rucFind);
			Task.execute((Void) null);
		}
	}

}
