/*
 * Dialog button handler that unpairs a device and then reloads the bonded device list.
 */
package com.telvidex.fleetgenius;

import android.content.DialogInterface;

class UnpairClickListener implements DialogInterface.OnClickListener {
    private final DeviceListActivity activity;
    private final BluetoothConnection device;

    UnpairClickListener(DeviceListActivity activity, BluetoothConnection device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.device.unpair();
        try {
            // Waits one second so the reload runs after the unpair request has had time to take
            // effect.
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {}
        this.activity.loadBondedDevices();
    }
}
