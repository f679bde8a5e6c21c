/*
 * Shows the login form, checks the entered user name and password locally, and starts a
 * HelperHtmlTask with the "login" function and both values. callBack receives the web result and
 * maps fixed codes to toasts. A JSON object that UserClass.set accepts is stored under
 * App.UserConfig, and Main_Activity opens. The Task field stays non-null from launch until
 * callBack, so taps in between do nothing. A "__0__" result sets sinConexion, after which the next
 * attempt reuses the stored user configuration instead of contacting the server.
 */
package selmetro.com.visualplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends ActivityTask {

    // UI references.
    private AutoCompleteTextView mLogin;
    private EditText mPassword;

    /**
     * Function name handed to HelperHtmlTask together with the login and password.
     */
    static final String mFunc = "login";
    private HelperHtmlTask Task = null;
    private App oApp;

    private ImageView main_img;
    /**
     * Set by callBack on a "__0__" result; nothing in this class clears it, so later attempts take
     * the offline path for the rest of the activity's life.
     */
    private boolean sinConexion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Switch simpleSwitch = findViewById(R.id.internet);
        // App.connected starts from the switch's state in the layout and is then updated by
        // simpleSwitch on each toggle.
        App.connected = simpleSwitch.isChecked();
        mLogin = findViewById(R.id.login);
        mPassword = findViewById(R.id.password);
        mFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        main_img = findViewById(R.id.main_img);
        Tools.isConnected(this);
        Tools.checkPermissions(this);
        oApp = new App(this);
        // Prefills the last stored user name; onResume repeats this so the field is refreshed
        // whenever the screen returns to the front.
        mLogin.setText(App.get(App.cbLoginUser));
        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

    }

    /**
     * Expects the passed view to be a Switch and copies its checked state into App.connected,
     * which attemptLogin reads.
     */
    public void simpleSwitch(View view){

        Switch sw = (Switch) view;
        App.connected = sw.isChecked();
    }

    @Override
     public synchronized void onResume() {
        super.onResume();
        mLogin.setText(App.get(App.cbLoginUser));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.config){
            Intent i = new Intent(LoginActivity.this, ConfigActivity.class);
            startActivity(i);
            return true;
        }
        return true;
    }

    @Override
    public void callBack(String... params) {
        String cWebResult =params[0];
        Task=null;
        // "__0__" means no connection, "0" a site not yet created, "1" a bad user or password, "2"
        // or "null" an unknown user; any other text is treated as a possible user record.
        if (cWebResult.equals("__0__")){
            sinConexion = true;
            Toast.makeText(this, getString(R.string.not_connection), Toast.LENGTH_SHORT).show();
        }
        else if (cWebResult.equals("0")){
            Toast.makeText(getBaseContext(), "Sitio " + App.get(App.cbWebSite) + " aún no creado", Toast.LENGTH_SHORT).show();
        }
        else if (cWebResult.equals("1"))
            Toast.makeText(getBaseContext(), getString(R.string.user_pw_bad), Toast.LENGTH_SHORT).show();
        else if ((cWebResult.equals("null")) || (cWebResult.equals("2")))
            Toast.makeText(getBaseContext(), "Usuario no encontrado!", Toast.LENGTH_SHORT).show();
        else {
            UserClass.set(App.get(App.UserConfig));
            // Only a reply starting with "{" that UserClass.set accepts logs the user in; any
            // other reply shows nothing.
            if (cWebResult.startsWith("{")  && UserClass.set(cWebResult) ) {
                Toast.makeText(this, getString(R.string.wellcome) + " " + UserClass.get_name(), Toast.LENGTH_LONG).show();
                // Saving here is what lets a later offline attempt reload this user from
                // App.UserConfig.
                oApp.saveSharedPreferences(App.UserConfig, cWebResult);
                Intent i = new Intent(this, Main_Activity.class);
                startActivity(i);
                finish();
            }
        }
    }

    private void attemptLogin() {
        UserClass.set(App.get(App.UserConfig));
        // After a failed connection, a stored configuration lets the user continue without the
        // server.
        if (sinConexion) {
            String resp = App.get(App.UserConfig);
            // Null means no user was ever saved; the toast is shown and the code falls through to
            // a normal online attempt.
            if (resp != null) {
                UserClass.set(resp);
                Toast.makeText(this, getString(R.string.continue_session) + " " + UserClass.get_name(), Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, Main_Activity.class);
                startActivity(i);
                finish();
                return;
            } else {
                Toast.makeText(this, getString(R.string.connect_at_least_once), Toast.LENGTH_LONG).show();
            }
        }
        // A request is still pending, because callBack has not yet cleared Task.
        if (Task != null) {return;}
        // Reset errors.
        mLogin.setError(null);
        mPassword.setError(null);

        // Store values at the time of the login attempt.
        String login = mLogin.getText().toString();
        String password = mPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            // An empty password skips this check, so only a non-empty one shorter than three
            // characters is rejected.
            mPassword.setError(getString(R.string.error_invalid_password));
            focusView = mPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(login)) {
            mLogin.setError(getString(R.string.error_field_required));
            // The login is checked after the password, so when both fail, focus goes to the login
            // field.
            focusView = mLogin;
            cancel = true;
        } else if (!isEmailValid(login)) {
            mLogin.setError(getString(R.string.error_invalid_email));
            focusView = mLogin;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            boolean lConnected = Tools.isConnected(this);
            // With the switch off, the device connectivity result is ignored and the request
            // always starts.
            if (!App.connected){ lConnected = true;}
            if (lConnected) {
                Task = new HelperHtmlTask(this, mFunc, login, password);
                Task.execute((Void) null);
            }
        }
    }

    /**
     * Accepts any text longer than two characters, with no format check: "ab" fails, "abc" passes.
     */
    private boolean isEmailValid(String email) {
        return email.length() > 2;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 2;
    }
}
