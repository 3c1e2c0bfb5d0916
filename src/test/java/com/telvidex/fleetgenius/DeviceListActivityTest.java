/*
 * Checks the device list under Robolectric. It covers the start-up licence dialog, Bluetooth
 * support and enabling, which devices the paired and scan lists show, the long-press rename and
 * forget actions, links out of the app, and the upload panel drawn from shared preferences. Most
 * tests open the screen through DeviceListScreen, which turns Bluetooth on and accepts the
 * licence. The licence and Bluetooth tests build the activity directly, so they can see the steps
 * that helper skips. Robolectric resets preferences and shadows between tests, so saved names and
 * licence versions never carry over.
 */
package com.telvidex.fleetgenius;

import static com.telvidex.fleetgenius.DeviceListScreen.display;
import static com.telvidex.fleetgenius.DeviceListScreen.idle;
import static com.telvidex.fleetgenius.DeviceListScreen.rows;
import static com.telvidex.fleetgenius.DeviceListScreen.text;
import static com.telvidex.fleetgenius.DeviceListScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvidex.fleetgenius.stubs.ProvaVhmDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests and the activity share the default store, so values written here are the ones the
     * screen reads.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void launcherOpensOnTheListAndTheLicenceIsAskedOnce() {
        // Resolving the launcher intent proves that the manifest makes the list the entry point.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final ActivityController<DeviceListActivity> first = Robolectric.buildActivity(DeviceListActivity.class, launch).setup();
        final DeviceListActivity activity = first.get();
        for (int id : new int[] {R.id.logo, R.id.paired_devices, R.id.other_devices, R.id.pending_upload_count}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Scan", ((Button) activity.findViewById(R.id.button_scan)).getText().toString());

        final AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End-User License Agreement", shadowOf(licence).getTitle().toString());
        // The licence cannot be cancelled, so Back cannot get past it.
        assertFalse(shadowOf(licence).isCancelable());
        DeviceListScreen.acceptLicence();
        // Accepting stores version 1; the default of -1 shows whether anything was stored at all.
        assertEquals(1, preferences.getInt("license_version", -1));
        assertFalse(licence.isShowing());

        first.pause().stop().destroy();
        Robolectric.buildActivity(DeviceListActivity.class, launch).setup();
        // After the second start the latest dialog is still the first one, so the stored version
        // stopped a new licence from appearing.
        assertSame(licence, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancellingTheLicenceClosesTheApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Declining closes the app without storing a version.
        assertEquals(-1, preferences.getInt("license_version", -1));
    }

    @Test
    public void listsOnlyPairedProvaVhmDevicesUnderTheirSavedNames() {
        new ProvaVhmDevice("00:11:22:33:44:01", true);
        new ProvaVhmDevice("00:11:22:33:44:02", true);
        // A bonded device with another name is added to the adapter's bonded set, and the list
        // must leave it out.
        final BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03");
        shadowOf(other).setName("Headset");
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(other);
        shadowOf(adapter).setBondedDevices(bonded);
        // A saved name is keyed by the device's address and replaces the default name in the row.
        preferences.edit().putString("00:11:22:33:44:02", "Truck 7").commit();

        final DeviceListActivity activity = DeviceListScreen.open().get();
        // Rows keep the bonded order and read as name, a space and the address.
        assertEquals(Arrays.asList("ProvaVHM 00:11:22:33:44:01", "Truck 7 00:11:22:33:44:02"),
                rows(activity, R.id.paired_devices));
    }

    @Test
    public void scanListsUnpairedProvaVhmDevicesUntilDiscoveryEnds() {
        final DeviceListActivity activity = DeviceListScreen.open().get();
        final BluetoothDevice found = new ProvaVhmDevice("00:11:22:33:44:05", false).device;
        // A found broadcast adds the device to the other list even before a scan starts.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals(1, rows(activity, R.id.other_devices).size());

        final Button scan = activity.findViewById(R.id.button_scan);
        // Scan clears the other list, disables itself and starts discovery.
        scan.performClick();
        assertTrue(rows(activity, R.id.other_devices).isEmpty());
        assertFalse(scan.isEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        final BluetoothDevice paired = new ProvaVhmDevice("00:11:22:33:44:06", true).device;
        final BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:07");
        shadowOf(headset).setName("Headset");
        // Of these three, the found device is a repeat, one is already paired and one has another
        // name. Only the found device may appear, and only once.
        for (BluetoothDevice device : new BluetoothDevice[] {found, paired, headset}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        idle();
        assertEquals(Collections.singletonList("ProvaVHM 00:11:22:33:44:05"), rows(activity, R.id.other_devices));
        assertFalse(scan.isEnabled());

        // Only the end of discovery re-enables Scan.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertTrue(scan.isEnabled());
    }

    /**
     * A long press opens a menu dialog, and the item index picks the action: the tests use 0 to
     * rename and 1 to forget. The latest dialog after the click is the one that action opened.
     */
    private static AlertDialog longPressFirstRow(DeviceListActivity activity, int item) {
        final ListView list = activity.findViewById(R.id.paired_devices);
        list.getChildAt(0).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void renameStoresAndShowsTheNewNameAndCancelKeepsTheOld() {
        new ProvaVhmDevice("00:11:22:33:44:08", true);
        final DeviceListActivity activity = DeviceListScreen.open().get();
        final ListView list = activity.findViewById(R.id.paired_devices);

        AlertDialog rename = longPressFirstRow(activity, 0);
        ((EditText) shadowOf(rename).getView()).setText("Ignored");
        // Cancelling discards the typed text, so neither the row nor the preferences change.
        rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("ProvaVHM", text(list.getChildAt(0), R.id.device_name));
        assertFalse(preferences.contains("00:11:22:33:44:08"));

        rename = longPressFirstRow(activity, 0);
        ((EditText) shadowOf(rename).getView()).setText("Truck 9");
        // Confirming stores the name under the address and redraws the row at once.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Truck 9", text(list.getChildAt(0), R.id.device_name));
        assertEquals("Truck 9", preferences.getString("00:11:22:33:44:08", null));
    }

    @Test
    public void forgetUnpairsTheDeviceAndDropsItFromTheList() {
        final BluetoothDevice device = new ProvaVhmDevice("00:11:22:33:44:09", true).device;
        new ProvaVhmDevice("00:11:22:33:44:10", true);
        final DeviceListActivity activity = DeviceListScreen.open().get();

        // Item 1 asks to forget, and the positive button confirms it.
        longPressFirstRow(activity, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The device is unbonded, and the list is rebuilt from the remaining bonded devices.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertEquals(Collections.singletonList("ProvaVHM 00:11:22:33:44:10"), rows(activity, R.id.paired_devices));
    }

    private static void assertOpened(DeviceListActivity activity, String address) {
        // Each call takes the next started activity off the shadow's queue, so every check sees a
        // fresh intent.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(address, started.getDataString());
    }

    @Test
    public void logoOpensThePortal() {
        final DeviceListActivity activity = DeviceListScreen.open().get();
        activity.findViewById(R.id.logo).performClick();
        assertOpened(activity, "http://portal.example");
    }

    @Test
    public void menuShowsTheVersionAndOpensTheLicencePage() {
        final DeviceListActivity activity = DeviceListScreen.open().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // About shows a toast with a custom view that holds the version name.
        assertEquals("v1.0", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.versionName)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_eula);
        assertOpened(activity, "http://www.vendor.example/end-user-license");
    }

    @Test
    public void uploadStatusFollowsThePreferences() {
        final DeviceListActivity activity = DeviceListScreen.open().get();
        final int[] panel = {R.id.pending_upload_count, R.id.last_connection_time, R.id.last_upload_time, R.id.last_upload_status};
        // With empty preferences the panel shows 0, Never, Never and N/A.
        assertEquals(Arrays.asList("0", "Never", "Never", "N/A"), texts(activity, panel));

        preferences.edit().putInt("pending_uploads", 3).putLong("last_connection_date_time", 1700000000000L)
                .putLong("last_success_date_time", 1600000000000L).putString("last_error_message", "HTTP 500").commit();
        // The panel changes after the commit without the screen being reopened, and times show in
        // the same format as display gives.
        assertEquals(Arrays.asList("3", display(1700000000000L), display(1600000000000L), "HTTP 500"), texts(activity, panel));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalCloses() {
        new ProvaVhmDevice("00:11:22:33:44:11", true);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Bluetooth is left off here, so accepting the licence leads to the enable request with
        // code 2. The list stays empty until the request returns RESULT_OK.
        DeviceListScreen.acceptLicence();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        assertTrue(rows(activity, R.id.paired_devices).isEmpty());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, rows(activity, R.id.paired_devices).size());

        // The licence was already accepted earlier in this test, so the second start asks to
        // enable Bluetooth straight away.
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Refusing the request shows a toast and closes the list.
        assertEquals(app.getString(R.string.toast_bt_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, so the toast and the finish must both come from it.
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
