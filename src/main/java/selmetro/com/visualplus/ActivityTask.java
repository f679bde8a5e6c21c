package selmetro.com.visualplus;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of every screen: the form and progress views that HelperHtmlTask switches, and the
 * callBack that tasks and dialogs answer to.
 */
public class ActivityTask extends AppCompatActivity {
    View mFormView, mProgressView;

    public void callBack(String... params) {
    }
}
