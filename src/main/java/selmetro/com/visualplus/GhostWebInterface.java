/*
 * JavaScript bridge for a WebView page. It forwards gallery messages and location strings to the
 * hosting GhostWebActivity through its callBack, tagged "gallery" or "location". It also saves
 * base64 data from the page as a file in external storage and then opens that file with an app
 * chosen by its extension. The two forwarding methods cast the context, so the interface must be
 * built with a GhostWebActivity, or they throw ClassCastException.
 */
package selmetro.com.visualplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GhostWebInterface {
    /**
     * Used for toasts, for starting the viewer activity, and cast to GhostWebActivity for
     * callbacks.
     */
    Context mContext;
    /** Instantiate the interface and set the context */
    GhostWebInterface(Context c) {
        mContext = c;
    }
    @android.webkit.JavascriptInterface
    public void call_back(String msg){
        GhostWebActivity gwa= (GhostWebActivity) mContext;
        gwa.callBack("gallery",msg);
    }

    @android.webkit.JavascriptInterface
    public void location(String latlng){
        // pass the latlng to the activity
        GhostWebActivity gwa= (GhostWebActivity) mContext;
        gwa.callBack("location",latlng);
    }

    @android.webkit.JavascriptInterface
    public void saveFile(String data, String fileName ){
        Toast.makeText(mContext,   "guardando "+fileName+"....",Toast.LENGTH_SHORT).show();
        // Decoding happens before the try block, so invalid base64 throws out of this method
        // before any file is touched.
        byte[] byteArr = Base64.decode(data, Base64.DEFAULT);
        String dirPath = Environment.getExternalStorageDirectory().toString();
        File file = new File(dirPath,fileName );
        // Rejects names that resolve outside the storage root, such as "../x". On rejection
        // nothing is written and nothing is opened.
        if (!isInsideDir(new File(dirPath), file)) {
            Toast.makeText(mContext, "Error al guardar", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // An existing file with the same name is replaced. If the write fails, the error is
            // logged and the file is not opened.
            if(file.exists()){
                file.delete();
            }
            boolean isDocCreated  = file.createNewFile();
            Toast.makeText(mContext,  isDocCreated ? "Doc Creado" : "Error al guardar" ,Toast.LENGTH_SHORT).show();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(byteArr);
            }

        }catch (Exception e){
            Log.e("SAVING FILE", String.valueOf(e.getMessage()));
            return;
        }
        open_file(file);
    }
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "/root2/a" from passing as inside
            // "/root", and it also rejects the root directory itself. Any I/O error while
            // resolving paths counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    public void open_file(File file) {
        Uri path=Uri.fromFile(file);
        String mimeType = getMimeType(path);
        Intent intent = new Intent();
        intent.setDataAndType(path,mimeType);
        // Lets the receiving app read the file through the file Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
    public String getMimeType(Uri url) {
        // Matches substrings anywhere in the Uri, and the first branch that matches wins. For
        // example, "a.docx" hits ".doc" and "a.pdf.txt" hits ".pdf" before ".txt".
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

        // Any name with none of the listed extensions gets the wildcard type.
        return "*/*";
    }

}
