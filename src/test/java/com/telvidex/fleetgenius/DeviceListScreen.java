/*
 * Shared helpers for the list tests. open builds the list with Bluetooth on and accepts the
 * licence, idle runs what is due on the main looper, and the text helpers read what the rows and
 * the status panel show. acceptLicence presses whatever dialog came last, so it must run right
 * after the activity is set up and before any other dialog appears.
 */
package com.telvidex.fleetgenius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Starts the device list as Android does, with Bluetooth on, and accepts the licence through its
 * dialog.
 */
final class DeviceListScreen {

    static ActivityController<DeviceListActivity> open() {
        // Bluetooth is on before setup, so no enable request comes between the start and the
        // licence.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        acceptLicence();
        return controller;
    }

    static void acceptLicence() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the dialog's click work finish before the caller checks the
        // screen.
        idle();
    }

    static void idle() {
        // This runs the tasks that are due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row's name and address, as the list's adapter draws them.
     */
    static List<String> rows(DeviceListActivity activity, int listId) {
        final ListView list = activity.findViewById(listId);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView the adapter builds a fresh row each time, so rows not on
            // screen are read too.
            final View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.device_name) + " " + text(row, R.id.mac_address));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String display(long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // This uses the same formatter as the panel and the default calendar, so the expected text
        // follows the test's time zone.
        return TimestampFormatter.formatDisplay(calendar);
    }

    static List<String> texts(Activity activity, int... ids) {
        final List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
