/*
 * Dialog button handler that cancels the dialog it was attached to, whichever button was pressed.
 */
package com.telvidex.fleetgenius;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    private final DeviceListActivity activity;

    CancelClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
