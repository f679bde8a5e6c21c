/*
 * Sends URL-encoded form data by HTTP POST to the server at HOST and returns the response body as
 * one string. runUrl and rurl put the configured site value first and target a .php script under
 * HOST_GS, while curl posts key/value pairs to any URL; all three send through curlsPost. A failed
 * request does not throw: it returns the "__0__" marker and leaves the exception message in the
 * static error field. errorHandling turns server result codes into toast messages.
 */
package selmetro.com.visualplus;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class HelperHtml {
    public static final String HOST = "https://www.orders-portal.example/";
    /**
     * runUrl and rurl append the function name plus ".php" to HOST_GS, so runUrl("ventas") posts
     * to HOST + "gs3/movil/ventas.php".
     */
    public static final String HOST_GS = HOST + "gs3/movil/";
    public static final String URL_CHANNEL = HOST_GS + "gateway_difution.php";
    public static final String URL_CHARTS = HOST + "gs3/charts/chart_view.php";
    static String cmdUrl;
    /**
     * Holds the message of the most recent failure in curl_post or curlsPost; it is shared static
     * state and is not cleared on success, so it only means something right after a "__0__"
     * result.
     */
    static String error;

    static String runUrl(String func, String... p) {
        func = HOST_GS + func + ".php";
        StringBuilder data = new StringBuilder();

        // The site pair comes first with no leading '&', then each argument is sent as p0, p1 and
        // so on; runUrl("f", "A", "B") posts site=<site>&p0=A&p1=B.
        data.append(set("site", App.get(App.cbWebSite), true));
        for (int i = 0; i < p.length; i++) {
            data.append(set("p" + i, p[i], false));
        }
        return curlsPost(func, data.toString());
    }

    static String rurl(String func, String... p) {
        func = HOST_GS + func + ".php";
        StringBuilder data = new StringBuilder();

        data.append(set("site", App.get(App.cbWebSite), true));
        // Arguments are read as key, value pairs, so an even count is expected; with an odd count
        // p[i+1] runs past the array and throws.
        for (int i = 0; i < p.length; i=i+2 ) {
            data.append(set(p[i], p[i+1], false));
        }
        return curlsPost(func, data.toString());
    }

    public static String set(String ckey, String cvalue, boolean init) {
        // If encoding throws, ret stays empty and only the separator, or nothing, is returned.
        String ret = "";
        try {
           ret = ckey + "=" + URLEncoder.encode(cvalue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return (init ? "" : "&") + ret;
    }

    static String curl(String url, String... p) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < p.length; i=i+2) {
            // Only the first pair gets init true, so curl(u, "a", "1", "b", "2") yields a=1&b=2
            // with no leading separator.
            data.append(set(p[i], p[i+1], (i == 0)));
        }
        return curlsPost(url, data.toString());
    }

    static String curl_post(String urlString, String data) {
        BufferedReader reader = null;
        String ret;

        try {
            // Defined URL  where to send data
            URL url = new URL(urlString);

            // The connection is cast to HttpsURLConnection below, so a plain http URL fails and
            // ends in the "__0__" result.
            URLConnection conn = url.openConnection();

            // Use the platform's default SSL socket factory
            SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);

            conn.setDoOutput(true);
            conn.setReadTimeout(60000); // 1 min
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are appended without separators, so a multi-line response comes back joined
            // into one string.
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line);
            }
            ret = sb.toString();
        } catch (Exception e) {
            // Any failure, from URL parsing to reading the reply, becomes the "__0__" marker.
            ret = "__0__";
            error = e.getMessage();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                ret = "__0__";
                error = e.getMessage();
            }
        }
        return ret;
    }

    /**
    * Enviar al servidor usando HTTP POST
    */
    static String curlsPost(String urlString, String data) {
        BufferedReader reader = null;
        String ret;

        // Same flow as curl_post; runUrl, rurl and curl all send through this method.
        try {
            //Defined URL  where to send data
            URL url = new URL(urlString);

            // Certificates and host names are checked with the platform defaults
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setReadTimeout(60000); // 1 min
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line);
            }
            ret = sb.toString();
        } catch (Exception e) {
            ret = "__0__";
            error = e.getMessage();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                ret = "__0__";
                error = e.getMessage();
            }
        }
        return ret;
    }

    /**
     * Codes "4", "1", "5" and "9" have fixed texts; any other value, including "__0__", is shown
     * appended to a generic transmission error.
     */
    public static void errorHandling(Context context, String cWebResult) {
        if (cWebResult.equals("4")) {
            Toast.makeText(context, "Error en transmision ", Toast.LENGTH_LONG).show();
        } else if (cWebResult.equals("1")) {
            Toast.makeText(context, "Ya transmitido ", Toast.LENGTH_LONG).show();
        } else if (cWebResult.equals("5")) {
            Toast.makeText(context, "Error bdd ", Toast.LENGTH_LONG).show();
        } else if (cWebResult.equals("9")) {
            Toast.makeText(context, "Error: Sitio no registrado ", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Error transmisión: " + cWebResult, Toast.LENGTH_LONG).show();
        }
    }
}
