package selmetro.com.visualplus;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Named texts kept in an XML file of the app's assets: each child element of the root is an
 * entry, its name the key and its text (CDATA) the value. The default file, sql.xml, holds the
 * app's SQL.
 */
class HelperXML {
    private Hashtable<String, String> values = new Hashtable<>();

    HelperXML(Context context) {
        this(context, "sql.xml", "sql");
    }

    HelperXML(Context context, String file, String root) {
        try {
            InputStream in = context.getAssets().open(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean inRoot = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (inRoot && parser.getDepth() == 2) {
                        String key = parser.getName();
                        values.put(key, parser.nextText());
                    } else if (parser.getDepth() == 1) {
                        inRoot = parser.getName().equals(root);
                    }
                }
                event = parser.next();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry's text as written, or "" when the file has no such entry.
     */
    String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
