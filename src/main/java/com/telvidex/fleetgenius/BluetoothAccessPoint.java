package com.telvidex.fleetgenius;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console screen that connects to the device whose address arrives in the "device_address" extra.
 */
public class BluetoothAccessPoint extends Activity {

    ArrayAdapter consoleAdapter;
    /**
     * 12-hour clock with AM/PM marker, e.g. 3:07:09 pm gives "03:07:09 PM".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    String lastMessage = null;

    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    // Member object for the connections services
    private BluetoothService bluetoothService = null;

    final Handler handler = new Handler();
    final Runnable updateRunnable = new PingTimeoutTask(this);

    /**
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler connectionHandler = new AccessPointHandler(this);

    /**
     * Formats a log line by prefixing it with a timestamp.
     *
     * @param text The log text.
     * @return Formatted text with timestamp.
     */
    String formatLogLine(final String text) {
        // Example: "03:07:09 PM: connected".
        return timeFormat.format(new Date()) + ": " + text;
    }

    /**
     * Replaces any running service before looking up the device, so there is at most one live
     * connection.
     */
    private void connectToSelectedDevice() {

        if (bluetoothService != null) {
            bluetoothService.shutdown();
        }
        bluetoothService = new BluetoothService(this, connectionHandler);

        final String remoteAddress = getIntent().getExtras().getString("device_address");

        BluetoothConnection connection = null;
        // Relies on DeviceListActivity having been created, since its adapters are read through
        // the static instance.
        DeviceListAdapter adapter = DeviceListActivity.getInstance().getPairedAdapter();
        // The loop runs at most twice: paired list first, then discovered list once. If the
        // address is in neither, nothing connects.
        boolean searchOther = false;
        // Look in the paired devices first, then in the discovered ones
        do {
            for (int i = 0; i < adapter.getCount(); i++) {
                final BluetoothConnection temp = (BluetoothConnection) adapter.getItem(i);
                if (remoteAddress.equals(temp.getAddress())) {
                    connection = temp;
                    break;
                }
            }
            if (connection == null && !searchOther) {
                adapter = DeviceListActivity.getInstance().getDiscoveredAdapter();
                searchOther = true;
            } else {
                searchOther = false;
            }
        } while (searchOther);
        if (connection != null) {
            connectTo(connection);
        }

    }

    private void connectTo(final BluetoothConnection connection) {
        this.bluetoothService.connect(connection);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.console);
        setFinishOnTouchOutside(false);
        setProgressBarIndeterminateVisibility(true);
        // Defaults the result to cancelled and returns the start intent, so the caller gets
        // "device_address" back even if this screen just closes.
        setResult(Activity.RESULT_CANCELED, getIntent());

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize the array adapter for the console
        consoleAdapter = new ArrayAdapter<>(this, R.layout.console_item);
        final ListView consoleView = findViewById(R.id.console);
        consoleView.setAdapter(consoleAdapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null) {
            bluetoothService.shutdown();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // When BT was not enabled during onStart(), onActivityResult() connects once the
        // ACTION_REQUEST_ENABLE activity returns.
        if (bluetoothService != null) {
            // State 0 triggers stop() on resume.
            if (bluetoothService.getState() == 0) {
                bluetoothService.stop();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Request code 2 asks the user to enable Bluetooth. A connection is started only once;
        // later onStart calls with a service already present do not reconnect.
        if (!bluetoothAdapter.isEnabled()) {
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else if (bluetoothService == null) {
            connectToSelectedDevice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bluetooth is now enabled; the enable dialog only paused this screen, so onStart did not connect.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && bluetoothService == null) {
            connectToSelectedDevice();
        }
    }

}
