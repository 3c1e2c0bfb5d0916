package com.telvidex.fleetgenius;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows what BluetoothService reports on the console. Every log line proves the device alive and
 * re-arms the watchdog; a repeated line is shown once.
 */
class AccessPointHandler extends Handler {
    private static final long PING_TIMEOUT_MILLIS = 10000L;

    private final BluetoothAccessPoint activity;

    AccessPointHandler(BluetoothAccessPoint activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case BluetoothService.MESSAGE_LOG:
                final String text = (String) msg.obj;
                this.activity.handler.removeCallbacks(this.activity.updateRunnable);
                this.activity.handler.postDelayed(this.activity.updateRunnable, PING_TIMEOUT_MILLIS);
                if (!text.equals(this.activity.lastMessage)) {
                    this.activity.consoleAdapter.add(this.activity.formatLogLine(text));
                }
                this.activity.lastMessage = text;
                break;

            case BluetoothService.MESSAGE_DONE:
                this.activity.handler.removeCallbacks(this.activity.updateRunnable);
                this.activity.setProgressBarIndeterminateVisibility(false);
                // On failure the console stays open with the reason, and the result stays cancelled.
                if (msg.arg1 == BluetoothService.SUCCESS) {
                    this.activity.setResult(Activity.RESULT_OK, this.activity.getIntent());
                    this.activity.finish();
                }
                break;
        }
    }
}
