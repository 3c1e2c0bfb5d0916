/*
 * Applies a new name typed in a dialog to a device and persists it.
 */
package com.telvidex.fleetgenius;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

class DeviceRenameClickListener implements DialogInterface.OnClickListener {
    private final BluetoothConnection device;
    private final DeviceListActivity activity;
    private final EditText text;

    DeviceRenameClickListener(DeviceListActivity activity, EditText text, BluetoothConnection device) {
        this.activity = activity;
        this.text = text;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = this.text.getEditableText().toString();
        this.device.setName(value);
        SharedPreferences.Editor editor = this.activity.preferences.edit();
        // Keyed by MAC address, the same key DeviceDiscoveryReceiver reads, so the label survives
        // later scans; commit writes synchronously.
        editor.putString(this.device.getAddress(), this.device.getName());
        editor.commit();
        // Redraws the paired list so the row shows the new name.
        this.activity.getPairedAdapter().notifyDataSetChanged();
    }
}
