/*
 * Menu screen whose three methods each open one screen; they take a View, the form a layout's
 * android:onClick handler needs.
 */
package selmetro.com.visualplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Main screen after login: opens customers, downloads and BI.
 */
public class Main_Activity extends ActivityTask {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void openClientes(View v) {
        startActivity(new Intent(this, ClientActivity.class));
    }

    public void openDownload(View v) {
        startActivity(new Intent(this, DownLoadActivity.class));
    }

    public void openBI(View v) {
        startActivity(new Intent(this, BI.class));
    }
}
