/*
 * Handles Bluetooth discovery broadcasts for the device list screen. Found devices go into the
 * discovered list, and the end of discovery restores the scan controls.
 */
package com.telvidex.fleetgenius;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    private final DeviceListActivity activity;

    DeviceDiscoveryReceiver(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only unbonded devices named exactly ProvaVHM are listed; bonded ones are skipped
            // here.
            if ((device.getBondState() != BluetoothDevice.BOND_BONDED) && "ProvaVHM".equals(device.getName())) {
                BluetoothConnection connection = new BluetoothConnection(device);
                // A label saved under the device's MAC address replaces the advertised name;
                // without one, the advertised name is kept.
                connection.setName(this.activity.preferences.getString(connection.getAddress(), connection.getName()));
                this.activity.discoveredAdapter.add(connection);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            this.activity.setProgressBarIndeterminateVisibility(false);
            // Re-enables the button that StartScanClickListener disabled when the scan began.
            this.activity.scanButton.setEnabled(true);
        }
    }
}
