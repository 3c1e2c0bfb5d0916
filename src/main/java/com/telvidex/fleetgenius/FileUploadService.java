/*
 * Sends each file that PendingUploadFilter accepts in the app's files directory to the configured
 * address as an HTTP POST, and deletes each file the server accepts. It then writes the round's
 * connection time, success time and status to the default shared preferences, which the device
 * list shows. acquireWakeLock runs before the service starts, and onHandleIntent releases the same
 * static lock when its work ends; both use the class monitor. storePendingCount recounts the
 * directory instead of keeping a tally, so the count is right both after a round and after
 * BluetoothService stores new data.
 */
package com.telvidex.fleetgenius;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the pending .raw files and records the outcome in the default shared preferences, which
 * the device list shows.
 */
public class FileUploadService extends IntentService {

    /**
     * Taken by FileUploadReceiver before the service starts, released when the work ends.
     */
    static PowerManager.WakeLock wakeLock = null;

    public FileUploadService() {
        super("FileUploadService");
    }

    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileUploadService");
        }
        wakeLock.acquire();
    }

    /**
     * commit writes synchronously, so the list can read the new count as soon as this returns.
     */
    static void storePendingCount(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pending_uploads", context.getFilesDir().list(new PendingUploadFilter()).length)
                .commit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            uploadPendingFiles();
        } finally {
            // The isHeld check lets the service also run when no lock was taken, as when it is
            // started directly.
            synchronized (FileUploadService.class) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    private void uploadPendingFiles() {
        final File[] files = getFilesDir().listFiles(new PendingUploadFilter());
        // With no pending files the times and status stay as they were; only the count is
        // refreshed.
        if (files.length > 0) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // This is stamped before any upload, so a round that fails still records when it ran.
            preferences.edit().putLong("last_connection_date_time", System.currentTimeMillis()).commit();
            final String address = preferences.getString("upload_url", "http://portal.example/upload");
            String error = null;
            for (File file : files) {
                try {
                    // For example, the address .../upload and the file A.raw post to
                    // .../upload/A.raw. The file is deleted only when upload returns normally.
                    upload(address + "/" + file.getName(), file);
                    file.delete();
                } catch (IOException e) {
                    // The first failure stops the round; the rest wait for the next alarm.
                    error = e.getMessage();
                    break;
                }
            }
            final SharedPreferences.Editor editor = preferences.edit();
            // OK and the success time are written only when every file went through. On failure
            // the old success time stays, and the message becomes the exception's text, such as
            // HTTP 500.
            if (error == null) {
                editor.putLong("last_success_date_time", System.currentTimeMillis());
                editor.putString("last_error_message", "OK");
            } else {
                editor.putString("last_error_message", error);
            }
            editor.commit();
        }
        storePendingCount(this);
    }

    /**
     * POSTs the file's bytes; any answer but 2xx is a failure.
     */
    private static void upload(String address, File file) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        try {
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            final OutputStream out = http.getOutputStream();
            final InputStream in = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            final int code = http.getResponseCode();
            // Integer division keeps only the code's class: 204 gives 2 and passes, while 301
            // gives 3 and 404 gives 4, and both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            http.disconnect();
        }
    }
}
