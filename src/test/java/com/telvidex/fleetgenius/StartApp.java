package com.telvidex.fleetgenius;

import com.telvidex.fleetgenius.stubs.ProvaVhmDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric, with Bluetooth on and one paired stand-in device, and
 * prints what the device list shows. Not part of the test suite: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        new ProvaVhmDevice("00:11:22:33:44:55", true);
        final DeviceListActivity activity = DeviceListScreen.open().get();
        System.out.println("Paired devices: " + DeviceListScreen.rows(activity, R.id.paired_devices));
        System.out.println("Other devices: " + DeviceListScreen.rows(activity, R.id.other_devices));
        System.out.println("Pending uploads, last connection, last upload, last status: "
                + DeviceListScreen.texts(activity, R.id.pending_upload_count, R.id.last_connection_time,
                R.id.last_upload_time, R.id.last_upload_status));
    }
}
