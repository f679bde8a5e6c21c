/*
 * Lists the paired Bluetooth devices and, on a tap, finishes with RESULT_OK and the tapped
 * device's address under PrintActivity.EXTRA_DEVICE_ADDRESS.
 */
package selmetro.com.visualplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired Bluetooth devices; a tap returns the device address to PrintActivity.
 */
public class DeviceListActivity extends ActivityTask {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before anything else, so leaving the screen without a tap reports a cancel with no
        // data.
        setResult(RESULT_CANCELED);

        ArrayAdapter<String> devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth; the list then stays empty
        // and the title shows the no-devices text.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices())
                devices.add(device.getName() + "\n" + device.getAddress());
        }
        if (devices.isEmpty())
            ((TextView) findViewById(R.id.title_paired_devices)).setText("No hay dispositivos vinculados");

        ListView list = findViewById(R.id.paired_devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is the last 17 characters of the row
                String info = parent.getItemAtPosition(position).toString();
                Intent intent = new Intent();
                // Each row is the name, a newline and the address, and an address in the
                // XX:XX:XX:XX:XX:XX form is 17 characters, so the row's tail is the address even
                // when the name spans lines or is null (printed as "null").
                intent.putExtra(PrintActivity.EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
