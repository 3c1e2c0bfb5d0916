/*
 * Responds to each received broadcast, such as DeviceListActivity's five-minute alarm, by calling
 * FileUploadService.acquireWakeLock and then starting FileUploadService.
 */
package com.telvidex.fleetgenius;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileUploadService.acquireWakeLock(context);
        context.startService(new Intent(context, FileUploadService.class));
    }

}
