/*
 * Loads the page named by the "url" extra in a WebView with JavaScript, keeping links to the same
 * host inside it and handing other links to an outside viewer. Pages reach the app through two
 * bridges: "VisualPlus", served by GhostWebInterface with this activity, and "android", whose
 * saveFile writes a Base64 file under external storage and opens it through open_file and
 * getMimeType. callBack ends the screen with a result for the caller, and Back walks the page
 * history before closing. Without a network connection the activity finishes at once.
 */
package selmetro.com.visualplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GhostWebActivity extends ActivityTask {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together by verifyStoragePermissions under request code 1.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_web);
        if(!Tools.isConnected(this)){
            finish();
        }else {
            String url = getIntent().getExtras().getString("url");
            String title = getIntent().getExtras().getString("title");
            WebView webView = findViewById(R.id.GhostWeb);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportMultipleWindows(true);
            // Only pages of the host that was opened load here, where the bridges below reach
            // them; a link to any other site opens outside the app.
            final String host = Uri.parse(url).getHost();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    // When the opened URL has no host, host is null and every link leaves the app;
                    // hosts must match exactly, so another subdomain also opens outside.
                    if (host != null && host.equals(Uri.parse(link).getHost())) return false;
                    // Returning true stops the WebView from loading the link itself once another
                    // app has been asked to show it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    return true;
                }
            });
            // Each object is exposed to the page's scripts under the given name, so a page calls,
            // for example, android.saveFile(data, name).
            webView.addJavascriptInterface(new GhostWebInterface(this), "VisualPlus");
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "android");
            webView.loadUrl(url);
        }
    }
    /**
     * The page's VisualPlus.call_back / location: returns FUNCTION and MESSAGE to the screen that
     * opened this one.
     */
    @Override
    public void callBack(String... params) {
        // params must hold at least two values; the result goes to the screen that started this
        // one for a result.
        Intent data = new Intent();
        data.putExtra("FUNCTION", params[0]);
        data.putExtra("MESSAGE", params[1]);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView mWebView = findViewById(R.id.GhostWeb);
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack() ) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the write permission is checked, but both read and write are requested when it is
        // missing.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
        }
    }
    public void open_file(File file) {
        Uri path=Uri.fromFile(file);
        String mimeType = getMimeType(path);
        Intent intent = new Intent();
        intent.setDataAndType(path,mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
    public String getMimeType(Uri url) {
        if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
            // Word document
            return "application/msword";
        } else if(url.toString().contains(".pdf")) {
            // PDF file
            return "application/pdf";
        } else if(url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
            // Powerpoint file
            return "application/vnd.ms-powerpoint";
        } else if(url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
            // Excel file
            return "application/vnd.ms-excel";
        } else if(url.toString().contains(".zip") || url.toString().contains(".rar")) {
            // ZIP/RAR archive
            return "application/zip";
        } else if(url.toString().contains(".rtf")) {
            // RTF file
            return "application/rtf";
        } else if(url.toString().contains(".wav") || url.toString().contains(".mp3")) {
            // WAV audio file
            return "audio/x-wav";
        } else if(url.toString().contains(".gif")) {
            // GIF file
            return "image/gif";
        } else if(url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
            // JPG file
            return "image/jpeg";
        } else if(url.toString().contains(".txt")) {
            // Text file
            return "text/plain";
        } else if(url.toString().contains(".3gp") || url.toString().contains(".mpg") ||
                url.toString().contains(".mpeg") || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) {
            // Video files
            return "video/*";
        }

        return "*/*";
    }
    public class WebViewJavaScriptInterface{

        /**
         * The screen used to show the toasts.
         */
        private Context context;

        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        //Android Interface to get data from JavaScript

        @android.webkit.JavascriptInterface
        public void saveFile(String data, String fileName ){
            Toast.makeText(context,   "guardando "+fileName+"....",Toast.LENGTH_SHORT).show();
            // The page passes the file content as Base64 text.
            byte[] byteArr = Base64.decode(data, Base64.DEFAULT);
            String dirPath = Environment.getExternalStorageDirectory().toString();
            File file = new File(dirPath,fileName );
            // fileName is resolved against the external storage root; a name such as ../x.pdf,
            // which resolves outside it, or an empty name, which resolves to the root itself, is
            // refused here.
            if (!isInsideDir(new File(dirPath), file)) {
                Toast.makeText(context, "Error al guardar", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Deleting first lets createNewFile report true for a file being replaced; its
                // result only picks the toast text, and the bytes are written either way.
                if(file.exists()){
                    file.delete();
                }

                boolean isDocCreated  = file.createNewFile();
                Toast.makeText(context,  isDocCreated ? "Doc Creado" : "Error al guardar" ,Toast.LENGTH_SHORT).show();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(byteArr);
                }

            }catch (Exception e){
                // On any failure the file is not opened; only the message is logged.
                Log.e("SAVING FILE", String.valueOf(e.getMessage()));
                return;
            }
            open_file(file);

        }

        private boolean isInsideDir(File dir, File file) {
            try {
                // Canonical paths resolve ".." and symbolic links before the compare, and the
                // trailing separator keeps a sibling whose name only starts with the same text,
                // such as dirPath + "x", from passing.
                String base = dir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
