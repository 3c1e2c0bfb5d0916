/*
 * Lists Bluetooth devices in two lists and shows upload status read from the default shared
 * preferences. The first list holds bonded devices filtered by name, and the second holds devices
 * found by discovery. onCreate builds both adapters, registers one receiver for found and
 * discovery-finished broadcasts, shows the license dialog when needed and schedules a repeating
 * broadcast to FileUploadReceiver. onStart then either asks for Bluetooth to be enabled or fills
 * the paired list. The static instance lets BluetoothAccessPoint reach both adapters to look up a
 * device by address, and results for request code 1 mark matching entries synced or failed.
 */
package com.telvidex.fleetgenius;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Lists paired devices and devices detected in the area after discovery,
 * and shows the status of the file uploads.
 */
public class DeviceListActivity extends Activity {

    /**
     * Set in onCreate and never cleared here, so getInstance returns the most recently created
     * screen; BluetoothAccessPoint searches its paired adapter, then its discovered adapter.
     */
    private static DeviceListActivity instance = null;

    // Member fields
    BluetoothAdapter bluetoothAdapter;

    private DeviceListAdapter pairedAdapter;
    DeviceListAdapter discoveredAdapter;

    /**
     * Assigned in showEula, which onCreate calls before showUploadStatus and the listener
     * registration that both read it.
     */
    SharedPreferences preferences;

    int appVersionCode;

    Button scanButton;

    private AdapterView.OnItemClickListener itemClickListener = new DeviceItemClickListener(this);

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * for the end of discovery
     */
    private final BroadcastReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

    public static DeviceListActivity getInstance() {
        return instance;
    }

    /**
     * Fills the four status views from preferences; both timestamps default to -1, and any value
     * of zero or below shows "Never", so a stored 0 also reads as Never.
     */
    final void showUploadStatus(final SharedPreferences prefs) {

        TextView pendingUploadCount = findViewById(R.id.pending_upload_count);
        pendingUploadCount.setText(Integer.toString(prefs.getInt("pending_uploads", 0)));

        String lastConnection;
        final long lastConnectionTimeMillis = prefs.getLong("last_connection_date_time", -1);
        if (lastConnectionTimeMillis > 0) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(lastConnectionTimeMillis));
            lastConnection = TimestampFormatter.formatDisplay(cal);
        } else {
            lastConnection = "Never";
        }
        TextView lastConnectionView = findViewById(R.id.last_connection_time);
        lastConnectionView.setText(lastConnection);

        String lastSuccessTime;
        final long lastSuccessTimeMillis = prefs.getLong("last_success_date_time", -1);
        if (lastSuccessTimeMillis > 0) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(lastSuccessTimeMillis));
            lastSuccessTime = TimestampFormatter.formatDisplay(cal);
        } else {
            lastSuccessTime = "Never";
        }
        TextView lastUploadTimeView = findViewById(R.id.last_upload_time);
        lastUploadTimeView.setText(lastSuccessTime);

        TextView lastErrorstatus = findViewById(R.id.last_upload_status);
        lastErrorstatus.setText(prefs.getString("last_error_message", "N/A"));

    }


    /**
     * Load the bonded devices into the paired device list
     */
    final void loadBondedDevices() {
        // Clearing first matters because onStart and the enable-Bluetooth result both call this,
        // so without it every return to the screen would add the same devices again.
        pairedAdapter.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // Only bonded devices whose name is exactly "ProvaVHM" are listed; equals is called on
            // the literal, so a device reporting no name is skipped rather than failing.
            if ("ProvaVHM".equals(device.getName())) {
                final BluetoothConnection connection = new BluetoothConnection(device);
                // A name stored under the device address overrides the device's own name; with
                // nothing stored, the device name is kept.
                connection.setName(preferences.getString(connection.getAddress(), connection.getName()));
                pairedAdapter.add(connection);
            }
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    final void startScan() {

        // Devices from the previous scan vanish from the list until discovery broadcasts report
        // them again.
        discoveredAdapter.clear();

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            // Any discovery already running is cancelled so that startDiscovery begins a new scan.
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();

    }

    private void showEula() {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // The version code decides whether the license dialog appears; if the package lookup
            // fails, 1 is used instead.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersionCode = 1;
        }

        // license_version defaults to -1, so on first run any version code passes; for example,
        // version code 3 against a stored 2 shows the dialog again.
        if (appVersionCode > preferences.getInt("license_version", -1)) {

            // Not cancelable, so the dialog closes only through Accept or Cancel.
            new AlertDialog.Builder(this)
                    .setTitle("End-User License Agreement")
                    .setInverseBackgroundForced(true)
                    .setView(getLayoutInflater().inflate(R.layout.eula, null))
                    .setPositiveButton("Accept", new LicenseSaveClickListener(this))
                    .setNegativeButton("Cancel", new ExitClickListener(this))
                    .setCancelable(false)
                    .create()
                    .show();

        }

    }

    public DeviceListAdapter getPairedAdapter() {
        return pairedAdapter;
    }

    public DeviceListAdapter getDiscoveredAdapter() {
        return discoveredAdapter;
    }

    /**
     * Any time an activity returns a result, this method will be called.
     * Unless the result is explicitely handled asshown here, it's ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Request code 2 is the enable-Bluetooth request started in onStart; success loads the
            // paired list, and refusal finishes the screen instead of leaving the lists empty.
            case 2:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    loadBondedDevices();
                } else {
                    // Bluetooth not enabled or error occurred
                    Log.d("DeviceListActivity", "BT not enabled");
                    Toast.makeText(this, R.string.toast_bt_not_enabled, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            // The result intent is expected to carry the device address under device_address;
            // every entry with that address in either list is updated.
            case 1:
                final String deviceAddress = data.getStringExtra("device_address");
                if (resultCode == RESULT_OK) {
                    for (int i = 0; i < pairedAdapter.getCount(); i++) {
                        final BluetoothConnection temp = (BluetoothConnection) pairedAdapter.getItem(i);
                        if (deviceAddress.equals(temp.getAddress())) {
                            // The loop does not stop at the first match, so any entries sharing
                            // the address are all marked.
                            temp.setSyncStatus(SyncStatus.SYNCED);
                        }
                    }
                    // Walking backwards lets entries be removed without shifting indices still to
                    // be visited; removing index 2 of 4 leaves indices 0 and 1 where they were.
                    for (int i = discoveredAdapter.getCount() - 1; i >= 0; i--) {
                        final BluetoothConnection temp = (BluetoothConnection) discoveredAdapter.getItem(i);
                        if (deviceAddress.equals(temp.getAddress())) {
                            temp.setSyncStatus(SyncStatus.SYNCED);
                            // Only a device that is now bonded moves to the paired list; an
                            // unbonded one stays in the discovered list, marked synced.
                            if (temp.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                discoveredAdapter.remove(temp);
                                pairedAdapter.add(temp);
                            }
                        }
                    }
                } else {
                    // Any other result code, including RESULT_CANCELED, marks matching entries
                    // FAILED in both lists without moving them.
                    for (int i = 0; i < pairedAdapter.getCount(); i++) {
                        final BluetoothConnection temp = (BluetoothConnection) pairedAdapter.getItem(i);
                        if (deviceAddress.equals(temp.getAddress())) {
                            temp.setSyncStatus(SyncStatus.FAILED);
                        }
                    }
                    for (int i = 0; i < discoveredAdapter.getCount(); i++) {
                        final BluetoothConnection temp = (BluetoothConnection) discoveredAdapter.getItem(i);
                        if (deviceAddress.equals(temp.getAddress())) {
                            temp.setSyncStatus(SyncStatus.FAILED);
                        }
                    }
                }
                // setSyncStatus changes items in place, so both adapters must be told to redraw.
                pairedAdapter.notifyDataSetChanged();
                discoveredAdapter.notifyDataSetChanged();
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is read against pairedAdapter, which holds because only the paired list is
        // registered for a context menu.
        BluetoothConnection connection = (BluetoothConnection) pairedAdapter.getItem(info.position);

        switch (item.getItemId()) {

            case R.id.action_forget:

                // Define dialog

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                // Choosing Yes hands the connection to UnpairClickListener; choosing No only
                // closes the dialog.
                dialog.setTitle("Forget Device")
                        .setMessage("Do you really want to forget the device \"" + connection.getName() + "\" ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new UnpairClickListener(this, connection))
                        .setNegativeButton(android.R.string.no, null)
                        .show();

                return true;

            case R.id.action_rename:

                // Define dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Rename Device");
                builder.setCancelable(false);

                final EditText input = new EditText(this);

                // The edit field starts with the current display name, and
                // DeviceRenameClickListener receives both the field and the connection on OK.
                input.setText(connection.getName());
                builder.setView(input);

                builder.setPositiveButton("OK", new DeviceRenameClickListener(this, input, connection));
                builder.setNegativeButton("CANCEL", new CancelClickListener(this));
                builder.create().show();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assigned first, so getInstance returns this screen for the rest of its setup.
        instance = this;

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        // Must run before showUploadStatus, because it is what loads preferences.
        showEula();

        findViewById(R.id.logo).setOnClickListener(new WebsiteClickListener(this));

        // Find and set up the scan button
        scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new StartScanClickListener(this));

        // Initialize array adapters.
        pairedAdapter = new DeviceListAdapter(this, R.layout.device_item);
        discoveredAdapter = new DeviceListAdapter(this, R.layout.device_item);

        // Find and set up the ListView for paired devices
        final ListView pairedListView = findViewById(R.id.paired_devices);
        // Only the paired list gets a context menu, which keeps the positions in
        // onContextItemSelected valid for pairedAdapter.
        registerForContextMenu(pairedListView);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        // Find and set up the ListView for newly discovered devices
        final ListView newDevicesListView = findViewById(R.id.other_devices);
        newDevicesListView.setAdapter(discoveredAdapter);
        // Both lists share one click listener.
        newDevicesListView.setOnItemClickListener(itemClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered under two filters, so the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(discoveryReceiver, filter);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Without an adapter the screen ends; the status display, preference listener and
            // alarm are set up only when Bluetooth exists.
            finish();
        } else {

            showUploadStatus(preferences);

            // Watch for upload status change
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

            // Start the alarm
            final PendingIntent uploadIntent = PendingIntent.getBroadcast(
                    this, 0,
                    new Intent(this, FileUploadReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Inexact repeating alarm starting now, every 300000 ms (five minutes), broadcasting
            // to FileUploadReceiver. RTC alarms do not wake the device, and FLAG_UPDATE_CURRENT
            // reuses the same PendingIntent, so a later onCreate replaces this alarm instead of
            // adding a second.
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC, System.currentTimeMillis(),
                    300000L, uploadIntent);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is built only for the paired list, with the entry's display name in the header.
        if (v.getId() == R.id.paired_devices) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            BluetoothConnection connection = (BluetoothConnection) pairedAdapter.getItem(info.position);
            menu.setHeaderTitle("Action for \"" + connection.getName() + "\"");
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.device_menu, menu);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // Discovery runs on the adapter rather than in this screen, so it is cancelled when
            // the screen is destroyed.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        unregisterReceiver(discoveryReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:

                // "1.0" is shown if the version name lookup fails.
                String version = "1.0";
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                final View layout = getLayoutInflater().inflate(R.layout.about, null);
                final TextView versionTextView = layout.findViewById(R.id.versionName);
                versionTextView.setText("v" + version);

                // The about layout is shown as a long, centered toast rather than a dialog.
                final Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                break;

            case R.id.action_eula:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/end-user-license")));
                break;

        }
        // Returns false for every item, including the two it handles.
        return false;
    }

    @Override
    public void onStart() {

        super.onStart();

        // If BT is not on, request that it be enabled.
        // loadBondedDevices() will then be called during onActivityResult

        if (!bluetoothAdapter.isEnabled()) {
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 matches the case in onActivityResult that loads the paired list on
            // success or finishes on refusal.
            startActivityForResult(enableIntent, 2);
        } else {
            // Reloaded on every start, so bond changes made elsewhere appear when the screen
            // returns.
            loadBondedDevices();
        }

    }

}
