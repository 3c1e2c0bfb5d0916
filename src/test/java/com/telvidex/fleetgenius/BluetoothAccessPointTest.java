/*
 * Drives the console end to end under Robolectric. The list is opened and its first row is tapped,
 * and the console is built from the intent that the tap started for result, so the real
 * BluetoothService worker thread talks to a stub device. The worker runs off the main looper, so
 * waitFor polls, sleeping and draining the looper until AccessPointHandler has delivered the
 * expected line. handBack then passes the console's result back to the list, so each test can
 * check the status icon it leads to.
 */
package com.telvidex.fleetgenius;

import static com.telvidex.fleetgenius.DeviceListScreen.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvidex.fleetgenius.stubs.ProvaVhmDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessPointTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private ActivityController<DeviceListActivity> list;
    private ShadowActivity.IntentForResult started;
    private ActivityController<BluetoothAccessPoint> consoleController;

    /**
     * Taps the device in the list and opens the console that the tap started.
     */
    private BluetoothAccessPoint tapDevice() {
        return tapDevice(true);
    }

    private BluetoothAccessPoint tapDevice(boolean bluetoothOn) {
        list = DeviceListScreen.open();
        final ListView paired = list.get().findViewById(R.id.paired_devices);
        // The tap must start the console for result; the captured intent is reused both to build
        // the console and to hand its result back.
        paired.performItemClick(paired.getChildAt(0), 0, 0);
        started = shadowOf(list.get()).getNextStartedActivityForResult();
        // Bluetooth is set after the tap and before the console is built, so passing false makes
        // the console itself ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        consoleController = Robolectric.buildActivity(BluetoothAccessPoint.class, started.intent).setup();
        return consoleController.get();
    }

    private static void waitFor(BluetoothAccessPoint console, String lastLine) throws InterruptedException {
        // The loop polls at most 500 times, 20 ms apart, which is about 10 seconds. It stops early
        // when the console finishes or logs the given line; an empty string matches no line the
        // service logs, so it waits for the finish or the cap.
        for (int i = 0; i < 500 && !console.isFinishing() && !lastLine.equals(console.lastMessage); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Hands the console's result back to the list and returns the device's status icon.
     */
    private int handBack(BluetoothAccessPoint console) {
        shadowOf(list.get()).receiveResult(started.intent, shadowOf(console).getResultCode(), shadowOf(console).getResultIntent());
        final ListView paired = list.get().findViewById(R.id.paired_devices);
        final ImageView icon = paired.getAdapter().getView(0, null, paired).findViewById(R.id.status_icon);
        // The icon is identified by the drawable resource it was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private File[] pendingFiles(Activity activity) {
        return activity.getFilesDir().listFiles(new PendingUploadFilter());
    }

    @Test
    public void syncSetsTheClockAndStoresTheDataForUpload() throws Exception {
        final ProvaVhmDevice device = new ProvaVhmDevice(ADDRESS, true);
        final byte[] data = new byte[3000];
        // The fixed seed makes the 3000 bytes repeatable. They exceed the worker's 1024-byte
        // buffer, so it takes at least three reads.
        new Random(7).nextBytes(data);
        device.answer(data);

        final BluetoothAccessPoint console = tapDevice();
        waitFor(console, "");
        assertTrue(console.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(console).getResultCode());

        // ByteBuffer reads the four clock bytes most significant first. Shifting right by 17
        // leaves the day count; the low 17 bits must hold the seconds of the day, and they reach
        // 131071, which covers the 86399 seconds of a day.
        final int clock = ByteBuffer.wrap(device.clock()).getInt();
        final Calendar now = Calendar.getInstance();
        assertEquals(TimestampFormatter.daysSinceEpoch2000(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), clock >>> 17);
        final int seconds = TimestampFormatter.toSeconds(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        assertTrue(seconds - (clock & 0x1FFFF) < 10);

        final File[] files = pendingFiles(console);
        assertEquals(1, files.length);
        assertArrayEquals(data, Files.readAllBytes(files[0].toPath()));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(console).getInt("pending_uploads", 0));

        String previous = null;
        for (int i = 0; i < console.consoleAdapter.getCount(); i++) {
            final String line = (String) console.consoleAdapter.getItem(i);
            // Each line must be hh:mm:ss, one token, ": " and the text. No two neighbouring texts
            // may match, because the handler drops a repeat such as the per-read "Receiving data".
            assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d \\S+: .+"));
            final String text = line.substring(line.indexOf(": ") + 2);
            assertNotEquals(previous, text);
            previous = text;
        }
        assertEquals("Received 3000 bytes", previous);
        assertEquals(R.drawable.green_check, handBack(console));
    }

    @Test
    public void bluetoothEnabledOnRequestStillSyncs() throws Exception {
        new ProvaVhmDevice(ADDRESS, true).answer(new byte[100]);
        final BluetoothAccessPoint console = tapDevice(false);
        // With Bluetooth off the console asks to enable it, and the test grants the request only
        // after turning the adapter on.
        final ShadowActivity.IntentForResult request = shadowOf(console).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(console).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(console, "");
        assertEquals(Activity.RESULT_OK, shadowOf(console).getResultCode());
        assertEquals(1, pendingFiles(console).length);
    }

    @Test
    public void aSilentDeviceTimesOutAndIsMarkedFailed() throws Exception {
        final ProvaVhmDevice device = new ProvaVhmDevice(ADDRESS, true);
        device.stayQuiet();
        final BluetoothAccessPoint console = tapDevice();
        device.clock();
        waitFor(console, "Setting the device clock");
        assertFalse(console.isFinishing());

        // Advancing the main looper 10 seconds fires the watchdog, which the last logged line
        // re-armed for 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(console.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(console).getResultCode());
        // Destroying the console stops the service, so the worker's blocked read fails and its
        // catch deletes the partial file. The loop waits up to about 5 seconds for that.
        consoleController.pause().stop().destroy();
        for (int i = 0; i < 250 && pendingFiles(console).length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, pendingFiles(console).length);
        assertEquals(R.drawable.red_x, handBack(console));
    }

    @Test
    public void aRefusedConnectionKeepsTheConsoleOpenWithTheReason() throws Exception {
        // The stub refuses the connection, so the exchange logs that it could not reach the device
        // and ends with FAILURE before any file is made.
        new ProvaVhmDevice(ADDRESS, true).refuse();
        final BluetoothAccessPoint console = tapDevice();
        waitFor(console, "Could not reach ProvaVHM");
        assertEquals("Could not reach ProvaVHM", console.lastMessage);
        // Draining the looper delivers the done message; a failure must leave the console open and
        // the result cancelled.
        idle();
        assertFalse(console.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(console).getResultCode());
        assertEquals(0, pendingFiles(console).length);
    }
}
