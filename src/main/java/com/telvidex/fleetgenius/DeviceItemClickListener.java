/*
 * Opens BluetoothAccessPoint for the tapped device, passing its MAC address under device_address
 * and waiting for a result with request code 1.
 */
package com.telvidex.fleetgenius;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    private final DeviceListActivity activity;

    DeviceItemClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Stops any discovery still running before moving to the next screen.
        this.activity.bluetoothAdapter.cancelDiscovery();
        String address = ((BluetoothConnection)adapter.getAdapter().getItem(position)).getAddress();
        Intent intent = new Intent(this.activity, BluetoothAccessPoint.class);
        intent.putExtra("device_address", address);
        this.activity.startActivityForResult(intent, 1);
    }
}
