/*
 * Runs the upload service against a local UploadServer and against a port with nothing listening.
 * It checks which files are sent, deleted or kept, and what the preferences and the status panel
 * then show. The first test goes through the scheduling path: opening the list sets the repeating
 * alarm, and firing the alarm takes the wake lock and starts the service. The test then drives the
 * intent service by hand, since Robolectric only records a started service.
 */
package com.telvidex.fleetgenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvidex.fleetgenius.stubs.UploadServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUploadServiceTest {
    /**
     * The temporary folder holds what the server receives and is removed after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    private File write(String name, String text) throws IOException {
        // Files go into the app's files directory, where the service looks.
        final File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void theAlarmUploadsEachPendingFileAndTheListShowsIt() throws Exception {
        final UploadServer server = new UploadServer(0, folder.getRoot());
        try {
            final DeviceListActivity activity = DeviceListScreen.open().get();
            final File first = write("20261216101500.raw", "first device data");
            final File second = write("20261216102000.raw", "second device data");
            // PendingUploadFilter must reject this file, so it must be neither sent nor deleted.
            final File other = write("notes.txt", "not an upload");
            preferences.edit().putString("upload_url", server.address()).commit();

            final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The alarm repeats every 300000 ms, which is five minutes.
            assertEquals(300000L, alarm.getIntervalMs());
            alarms.fireAlarm(alarm);
            DeviceListScreen.idle();
            // The lock must already be held once the alarm fires, before the service has done any
            // work.
            assertTrue(FileUploadService.wakeLock.isHeld());
            final Intent service = shadowOf(app).getNextStartedService();
            assertEquals(FileUploadService.class.getName(), service.getComponent().getClassName());
            // handleIntent calls onHandleIntent on the test thread, so the round is over when it
            // returns.
            Robolectric.buildIntentService(FileUploadService.class, service).create().handleIntent();
            DeviceListScreen.idle();

            // The test expects the server to have saved each body under the uploaded file's name.
            assertArrayEquals("first device data".getBytes("UTF-8"), Files.readAllBytes(new File(folder.getRoot(), first.getName()).toPath()));
            assertArrayEquals("second device data".getBytes("UTF-8"), Files.readAllBytes(new File(folder.getRoot(), second.getName()).toPath()));
            assertFalse(first.exists() || second.exists());
            assertTrue(other.exists());
            assertEquals(Arrays.asList("0", DeviceListScreen.display(preferences.getLong("last_success_date_time", -1)), "OK"),
                    DeviceListScreen.texts(activity, R.id.pending_upload_count, R.id.last_upload_time, R.id.last_upload_status));
            // The lock must be released again when the round ends.
            assertFalse(FileUploadService.wakeLock.isHeld());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUploadKeepsTheFilesAndRecordsWhy() throws Exception {
        // A server socket on port 0 gets a free port; closing it leaves the port closed, so
        // connections to it are refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        preferences.edit().putString("upload_url", "http://127.0.0.1:" + closed.getLocalPort() + "/upload").commit();
        final File first = write("20261216101500.raw", "first device data");
        final File second = write("20261216102000.raw", "second device data");

        // This starts the service without taking the wake lock, so the release step must handle a
        // lock that is not held.
        Robolectric.buildIntentService(FileUploadService.class, new Intent(app, FileUploadService.class)).create().handleIntent();
        // The first failure ends the round, so both files stay and the count is 2.
        assertTrue(first.exists() && second.exists());
        assertEquals(2, preferences.getInt("pending_uploads", 0));
        // The exception's message is stored as it is.
        assertEquals("Connection refused", preferences.getString("last_error_message", null));
        assertFalse(preferences.contains("last_success_date_time"));
        // The connection time is written even though no upload succeeded.
        assertTrue(preferences.getLong("last_connection_date_time", -1) > 0);
    }
}
