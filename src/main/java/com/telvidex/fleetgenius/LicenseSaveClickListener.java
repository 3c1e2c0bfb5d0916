/*
 * Dialog button handler that records the app's current version code under license_version, then
 * closes the dialog.
 */
package com.telvidex.fleetgenius;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class LicenseSaveClickListener implements DialogInterface.OnClickListener {
    private final DeviceListActivity activity;

    LicenseSaveClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        SharedPreferences.Editor editor = this.activity.preferences.edit();
        editor.putInt("license_version", this.activity.appVersionCode);
        // commit writes synchronously, so the value is stored before the dialog is dismissed.
        editor.commit();
        dialog.dismiss();
    }
}
