/*
 * Starts a device scan and disables the scan button; DeviceDiscoveryReceiver re-enables it when
 * discovery finishes.
 */
package com.telvidex.fleetgenius;

import android.view.View;

class StartScanClickListener implements View.OnClickListener {
    private final DeviceListActivity activity;

    StartScanClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.startScan();
        this.activity.scanButton.setEnabled(false);
    }
}
