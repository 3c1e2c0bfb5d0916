/*
 * Opens the portal web address in whichever app handles ACTION_VIEW for it, started from the
 * device list activity; the clicked view is not used.
 */
package com.telvidex.fleetgenius;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WebsiteClickListener implements View.OnClickListener {
    private final DeviceListActivity activity;

    WebsiteClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example"));
        this.activity.startActivity(internetIntent);
    }
}
