/*
 * Posts key/value pairs to any URL through HelperHtml.curl on a background thread. It passes the
 * response, or "__0__" on failure, with the M.c_HtmlTask code and the URL to parent.callBack.
 * Unlike HelperHtmlTask it shows no progress view, and cancellation skips the callback.
 */
package selmetro.com.visualplus;

import android.os.AsyncTask;

public class HelperUrlTask extends AsyncTask<Void, Void, Boolean> {
    private final ActivityTask parent;
    private String mUrl;
    private String [] mParam;
    private String webResult;

    HelperUrlTask(ActivityTask parent, String url, String... p) {
        this.parent = parent;
        mUrl = url;
        mParam = p;
        webResult = "__0__";
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            webResult = HelperHtml.curl(mUrl,mParam);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            webResult = "__0__";
        }
        parent.callBack(webResult, M.c_HtmlTask, mUrl);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
