package com.telvidex.fleetgenius.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Android's Bluetooth stack on Robolectric: the bonded set follows each device's bond
 * state, so a device whose bond was removed is no longer listed, as on Android.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBondedBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (BluetoothDevice device : super.getBondedDevices()) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded.add(device);
            }
        }
        return bonded;
    }
}
