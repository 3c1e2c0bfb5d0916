package com.telvidex.fleetgenius.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a ProvaVHM device, on Robolectric's Bluetooth shadows. On its own thread it reads
 * the 4 clock bytes the app writes on the RFCOMM socket, keeps them, answers with the bytes its
 * caller gives and ends the stream. It can also stay silent after the clock, or refuse the
 * connection.
 */
public class ProvaVhmDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final byte[] clock = new byte[4];
    private Thread thread;

    /**
     * A bonded device joins the adapter's bonded set and can be unpaired.
     */
    public ProvaVhmDevice(String address, boolean bonded) {
        this.device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(this.device).setName("ProvaVHM");
        if (bonded) {
            shadowOf(this.device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(this.device).setCreatedBond(true);
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            final Set<BluetoothDevice> devices = new LinkedHashSet<>(adapter.getBondedDevices());
            devices.add(this.device);
            shadowOf(adapter).setBondedDevices(devices);
        }
    }

    /**
     * Answers the clock with data, then ends the stream.
     */
    public void answer(byte[] data) throws IOException {
        start(data);
    }

    /**
     * Reads the clock, then sends nothing and keeps the stream open.
     */
    public void stayQuiet() throws IOException {
        start(null);
    }

    public void refuse() throws IOException {
        final BluetoothSocket socket = this.device.createRfcommSocketToServiceRecord(SPP_UUID);
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        socket.close();
    }

    /**
     * The clock bytes the app wrote, once the device has read them.
     */
    public byte[] clock() throws InterruptedException {
        this.thread.join(10000L);
        return this.clock;
    }

    private void start(final byte[] data) throws IOException {
        final ShadowBluetoothSocket socket = shadowOf(this.device.createRfcommSocketToServiceRecord(SPP_UUID));
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new DataInputStream(socket.getOutputStreamSink()).readFully(clock);
                    if (data != null) {
                        socket.getInputStreamFeeder().write(data);
                        socket.getInputStreamFeeder().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "ProvaVHM " + this.device.getAddress());
        this.thread.start();
    }
}
