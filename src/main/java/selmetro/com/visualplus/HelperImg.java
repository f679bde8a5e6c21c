/*
 * Construction alone starts the download thread; nothing holds the thread, so the work cannot be
 * cancelled and may finish after the activity has gone.
 */
package selmetro.com.visualplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the picture at url in the background and sets it into the ImageView. A failed
 * download leaves the view as it was.
 */
class HelperImg {

    HelperImg(final Activity activity, final ImageView imageView, final String url) {
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) return;
                // Views may only be changed on the UI thread, so the bitmap is posted there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap load(String url) {
        HttpsURLConnection conn = null;
        try {
            // The cast to HttpsURLConnection makes a plain http URL fail with an exception, which
            // is caught and yields null.
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            // decodeStream returns null for data that is not an image, which the caller treats
            // like a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
