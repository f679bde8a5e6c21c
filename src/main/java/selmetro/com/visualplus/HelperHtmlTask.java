/*
 * Runs one HelperHtml.runUrl request off the UI thread while the parent's form is swapped for its
 * progress view. It then hands the response, the M.c_HtmlTask code and the function name to
 * parent.callBack on the UI thread. The constructor already shows the progress view, so the task
 * is created on the UI thread and then executed. Cancellation only restores the form and makes no
 * callback.
 */
package selmetro.com.visualplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.view.View;

public class HelperHtmlTask extends AsyncTask<Void, Void, Boolean> {
    private final ActivityTask parent;
    private String mFunc;
    private String [] mParam;
    private String webResult;

    HelperHtmlTask(ActivityTask parent, String func, String... p) {
        this.parent = parent;
        mFunc = func;
        mParam = p;
        webResult = "__0__";
        showProgress(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            webResult = HelperHtml.runUrl( mFunc,mParam);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        showProgress(false);
        if (!success) {
            // runUrl already turns request errors into "__0__", so this covers only an unexpected
            // exception and gives the callback the same marker.
            webResult = "__0__";
        }
        parent.callBack(webResult, M.c_HtmlTask, mFunc);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        showProgress(false);
    }

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = parent.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state holds even if
        // the animation is skipped or cut short.
        parent.mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        parent.mFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        parent.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        parent.mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
