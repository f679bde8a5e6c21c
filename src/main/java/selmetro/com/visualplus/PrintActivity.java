package selmetro.com.visualplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Connects a Bluetooth printer and prints the document selected by App.tipoPrint and
 * App.llavePrint.
 */
public class PrintActivity extends ActivityTask {

    static String EXTRA_DEVICE_ADDRESS = "device_address";
    // Debugging
    static String TAG = "Invoice";

    // Intent request codes
    static final int REQUEST_CONNECT_DEVICE = 1;
    static final int REQUEST_ENABLE_BT = 2;
    static final int REQUEST_CHOSE_BMP = 3;
    static final int REQUEST_CAMERA = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        TextView view = findViewById(R.id.textViewPrint);
        view.setText(App.titlePrint);

        // connectDevice must run first. It assigns App.mBluetoothAdapter, which
        // initBlueToothService uses (none on a device without Bluetooth), unless a device is
        // already connected from an earlier visit.
        connectDevice();
        initBlueToothService();

        // Publishes this instance through App so that other code can reach the open print screen.
        App.printActivity = this;
    }

    public void print(View v) {
        HelperDB db = new HelperDB(this);
        HelperXML xml = new HelperXML(this);
        HelperXML xmlfrm = new HelperXML(this, "frm_print.xml", "frm");
        HelperPrint hp = new HelperPrint(this, db, xml, xmlfrm, UserClass.get_anchoPrn());

        // Two separate checks: "cobro" and "basket" each print their document, and any other value
        // prints nothing.
        if (App.tipoPrint.equals("cobro")) {
            hp.printCobro(App.llavePrint);
        }
        if (App.tipoPrint.equals("basket")) {
            hp.printInvoice(App.llavePrint);
        }
    }

    public void exit(View v){
        this.finish();
    }

    // The Handler that gets information back from the BluetoothService
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    break;
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    App.mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(),
                            "Connected to " + App.mConnectedDeviceName, Toast.LENGTH_SHORT)	.show();
                    break;
                case 5: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    // Clearing the flag makes connectDevice show the device list again on the next
                    // visit.
                    App.setConnectedDevice(false);
                    Toast.makeText(getApplicationContext(),
                            "Device connection was lost", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    App.setConnectedDevice(false);
                    Toast.makeText(getApplicationContext(), "Unable to connect device",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    boolean isBluetoothServiceConnected ()  {
        // Only state 3 counts as connected. In any other state, or with no service yet, nothing is
        // sent and the user sees a toast.
        if (App.mService == null || App.mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, "No conectado", Toast.LENGTH_SHORT).show();
            return false;
        }
        return  true;
    }

    boolean sendData (byte[] arr) {
        if ( ! isBluetoothServiceConnected() )
            return  false;

        // Write errors are only logged, so true means the service was connected, not that the
        // bytes arrived.
        try {
            App.mService.write(arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    boolean sendData (String str) {
        if ( ! isBluetoothServiceConnected() )
            return  false;
        try {
            // Text goes out as GBK. Characters GBK cannot encode become replacement bytes.
            App.mService.write(str.getBytes("GBK"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    boolean printLn (String str) {
        // One call prints one line; the newline is added here.
        return sendData(str + "\n");
    }

    protected void connectDevice () {
        // An existing connection skips the device picker.
        if (App.isConnectedDevice()) {
            return;
        }
        App.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter only shows a toast, and the device list is still launched.
        if (App.mBluetoothAdapter == null)
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();

        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * When Bluetooth is off, this asks the user to turn it on, and onActivityResult calls back
     * here on RESULT_OK. The service is created once and kept in App across activities.
     */
    void initBlueToothService() {
        if (App.mBluetoothAdapter == null)
            return;
        // Enable Bluetooth
        if (!App.mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            if (App.mService == null) {
                App.mService = new BluetoothService(this, mHandler);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (App.printActivity == this) App.printActivity = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothDevice device = App.mBluetoothAdapter
                                .getRemoteDevice(address);
                        // Attempt to connect to the device
                        App.mService.connect(device);
                        // The flag is set as soon as the connection is requested, before the
                        // service reports success. Message 6 or 7 clears it again.
                        App.setConnectedDevice(true);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    initBlueToothService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "Bluetooth no activado", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CHOSE_BMP:
                if (resultCode == RESULT_OK) { // 加载本地图库图片
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions and decodes no pixels.
                    opts.inJustDecodeBounds = true;
                    // Returns null, sizes are in the options variable
                    BitmapFactory.decodeFile(picturePath, opts);
                    opts.inJustDecodeBounds = false;
                    if (opts.outWidth > 1200) {
                        // Keeps the decoded width near 1200. For example, a width of 3000 gives
                        // 3000 / 1200 = 2.5, truncated to 2, so about 1500 pixels. The decoder
                        // rounds the sample size down to a power of two.
                        opts.inSampleSize = (int) (opts.outWidth / (float) 1200);
                    }
                    BitmapFactory.decodeFile(picturePath, opts);
                } else {
                    Toast.makeText(this, "State v1", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                } else {
                    Toast.makeText(this, "Camara no disponible", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Restart the Bluetooth service if it is idle
        if (App.mService != null) {
            // Nothing is restarted until initBlueToothService has created the service.
            if (App.mService.getState() == BluetoothService.STATE_NONE) {
                App.mService.start();
            }
        }
    }
}
