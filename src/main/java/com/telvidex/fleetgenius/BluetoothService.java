package com.telvidex.fleetgenius;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Runs the exchange with one device on a worker thread: sets its clock, stores what it sends as a
 * pending upload, and reports each step to the handler.
 */
public class BluetoothService {
    static final int MESSAGE_LOG = 1;
    static final int MESSAGE_DONE = 2;
    static final int SUCCESS = 1;
    static final int FAILURE = 0;

    private final Context context;
    private final Handler handler;
    private BluetoothConnection device = null;
    private Thread worker = null;
    /**
     * 0 while no exchange runs.
     */
    private volatile int state = 0;
    private boolean shutDown = false;

    public BluetoothService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public int getState() {
        return this.state;
    }

    /**
     * The state is non-zero before this returns, so the onResume that follows does not stop the
     * exchange.
     */
    public synchronized void connect(final BluetoothConnection device) {
        this.device = device;
        this.state = 1;
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                exchange(device);
            }
        }, "BluetoothService");
        this.worker.start();
    }

    /**
     * A closed socket ends a blocked read on a device; the interrupt ends one on a pipe.
     */
    public synchronized void stop() {
        if (this.device != null) {
            this.device.close();
        }
        if (this.worker != null) {
            this.worker.interrupt();
        }
        this.state = 0;
    }

    /**
     * After this nothing more reaches the handler.
     */
    public synchronized void shutdown() {
        this.shutDown = true;
        stop();
    }

    private synchronized void report(int what, int result, String text) {
        if (!this.shutDown) {
            this.handler.obtainMessage(what, result, 0, text).sendToTarget();
        }
    }

    private void log(String text) {
        report(MESSAGE_LOG, 0, text);
    }

    private void exchange(BluetoothConnection device) {
        log("Connecting to " + device.getName());
        if (!device.connect()) {
            log("Could not reach " + device.getName());
            end(FAILURE);
            return;
        }
        final Calendar now = Calendar.getInstance();
        final File file = new File(this.context.getFilesDir(), TimestampFormatter.formatCompact(now) + ".raw");
        try {
            log("Setting the device clock");
            final OutputStream out = device.getOutputStream();
            out.write(TimestampFormatter.toPackedBytes(now));
            out.flush();

            long received = 0;
            final InputStream in = device.getInputStream();
            final OutputStream fileOut = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, count);
                    received += count;
                    log("Receiving data");
                }
            } finally {
                fileOut.close();
            }
            FileUploadService.storePendingCount(this.context);
            device.close();
            log("Received " + received + " bytes");
            end(SUCCESS);
        } catch (IOException e) {
            log("Sync failed: " + e.getMessage());
            device.close();
            file.delete();
            end(FAILURE);
        }
    }

    private void end(int result) {
        this.state = 0;
        report(MESSAGE_DONE, result, null);
    }
}
