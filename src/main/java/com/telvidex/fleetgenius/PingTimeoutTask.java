package com.telvidex.fleetgenius;

/**
 * Runs when the device has sent nothing for the watchdog's time. Closing the console shuts the
 * service down in onDestroy, and the cancelled result marks the device FAILED.
 */
class PingTimeoutTask implements Runnable {
    private final BluetoothAccessPoint activity;

    PingTimeoutTask(BluetoothAccessPoint activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.finish();
    }
}
