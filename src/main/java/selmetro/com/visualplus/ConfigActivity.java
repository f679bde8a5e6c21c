/*
 * Settings screen for the site address, login user, serie and the invoice and receipt sequence
 * numbers. onCreate fills the fields from App's stored preferences and HelperDB's sequence tables;
 * saveSharedPreferences writes them back and closes the screen. validSite asks the server about
 * the typed site in the background, and callBack stores the JSON configuration it returns; Task
 * keeps one request at a time.
 */
package selmetro.com.visualplus;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends ActivityTask {

	private EditText WebSite;
	private EditText LoginUser;
	private EditText Seq;
	private EditText SecRec;
	private EditText Serie;
	private App oApp;
	private HelperDB db;

	private HelperHtmlTask Task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		Tools.getLocation(this);
		db = new HelperDB( this );
		mFormView = findViewById(R.id.config_form);
        mProgressView = findViewById(R.id.task_progress);

		WebSite = findViewById(R.id.sitio);
		LoginUser = findViewById(R.id.iduser);
		Seq = findViewById(R.id.seq);
		Serie = findViewById(R.id.serie);
		SecRec = findViewById(R.id.seq_recibo);

		oApp = new App(this);

		WebSite.setText(App.get(App.cbWebSite));
		LoginUser.setText(App.get(App.cbLoginUser));
		// The field shows the value getSeq returns minus one; on save the typed number goes
		// straight to resetSeq.
		Seq.setText(String.valueOf(db.getSeq(HelperDB.TABLE_SEQ_INVOICE,false)-1));
		Serie.setText(App.get(App.cbSerie));
		SecRec.setText(String.valueOf(db.getSeq(HelperDB.TABLE_SEQ_REC,false)-1));
	}


	public void saveSharedPreferences(View v) {
		// Each sequence must be a whole number; else its field says so and nothing is saved.
		for (EditText seq : new EditText[]{Seq, SecRec}) {
			// At most nine digits keeps the value inside int range, so Integer.valueOf below
			// cannot fail; empty, signed or decimal text is rejected.
			if (!seq.getText().toString().matches("\\d{1,9}")) {
				seq.setError(getString(R.string.error_field_required));
				return;
			}
		}
    	App.lresumir = false;
		oApp.saveSharedPreferences(App.cbWebSite, WebSite.getText().toString());
		oApp.saveSharedPreferences(App.cbLoginUser, LoginUser.getText().toString());
		oApp.saveSharedPreferences(App.cbSerie, Serie.getText().toString());
		db.resetSeq(HelperDB.TABLE_SEQ_INVOICE,Integer.valueOf(Seq.getText().toString()));
		db.resetSeq(HelperDB.TABLE_SEQ_REC,Integer.valueOf(SecRec.getText().toString()));
		// Reloading makes App.get return the values just saved, so the toast after finish shows
		// the new site.
		oApp.loadAllSharedPreferences();
	    finish();
		Toast.makeText(this, App.get(App.cbWebSite), Toast.LENGTH_LONG).show();
	}

	@Override
	public void callBack( String... params) {
		// Task is cleared first so every outcome allows another request.
		Task = null;
		String cWebResult = params[0];
	    // "__0__" is reported as no connection and "@@" as a site not yet created.
	    if (cWebResult.equals("__0__")) {
		    Toast.makeText(getBaseContext(), getString(R.string.not_connection), Toast.LENGTH_SHORT).show();
		} else if (cWebResult.equals("@@")) {
			Toast.makeText(getBaseContext(), "Sitio aun no ha sido creado", Toast.LENGTH_SHORT).show();
		} else {
			String dato[] = cWebResult.split("\\|");
			// The configuration is the third pipe-separated part; with fewer parts, or text not
			// starting with "{", nothing is saved and nothing is shown.
			if (dato.length>2) {
				String json = dato[2].trim();
				if( json.startsWith("{") ) {
					try {
						JSONObject jc = new JSONObject( json );
						oApp.saveAllSharedPreferences( jc );
						Toast.makeText(getBaseContext(), "Movil configurado correctamente.", Toast.LENGTH_SHORT).show();
					} catch( JSONException e ) {
						Toast.makeText(getBaseContext(), "Sito aún no Configurado", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	public void validSite( View v ){
		if (Task!=null) {
			return;
		}

		App.lresumir = false;
		// Offline, no request is made and Task stays null.
		if( Tools.isConnected(this) ) {
			String siteFind = WebSite.getText().toString();
			Toast.makeText(getBaseContext(), "Buscando Sitio "+siteFind, Toast.LENGTH_SHORT).show();
			Task = new HelperHtmlTask(this, "get_site", siteFind);
			Task.execute((Void) null);
		}
	}

}
