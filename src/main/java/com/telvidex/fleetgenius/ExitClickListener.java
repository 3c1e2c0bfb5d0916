/*
 * Dialog button handler that closes the device list screen by finishing its activity, whichever
 * button triggered it.
 */
package com.telvidex.fleetgenius;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    private final DeviceListActivity activity;

    ExitClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.finish();
    }
}
