/*
 * Refreshes the activity's upload status display whenever any shared preference changes.
 */
package com.telvidex.fleetgenius;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final DeviceListActivity activity;

    PreferenceChangeListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The changed key is ignored; every change triggers a full refresh from the preferences.
        activity.showUploadStatus(preferences);
    }
}
