/*
 * Holds one Bluetooth device together with its RFCOMM socket, streams, display name and sync
 * status for the device list. connect() tears down any earlier socket and streams through close(),
 * opens a new socket to SPP_UUID, then attaches a buffered input stream and the raw output stream.
 * It returns true only if all three steps succeed; each failure is logged and leaves the result
 * false. connect and close take the same lock, so one thread's teardown cannot interleave with
 * another's reconnect. Callers read the socket and streams straight from the getters.
 */
package com.telvidex.fleetgenius;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothConnection {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BufferedInputStream inputStream;
    private OutputStream outputStream;
    private SyncStatus syncStatus;
    private String name;

    /**
     * Service record UUID that connect passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Reentrant, so connect can call close() while already holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public BluetoothConnection(BluetoothDevice device){
        this.device = device;
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
        this.syncStatus = SyncStatus.UNSYNCED;
        // Starts as the device's own name; setName later swaps in a user-chosen label.
        this.name = this.device.getName();
    }

    public void close()
    {
        this.lock.lock();
        // Each close has its own try, so a failure on one stream still lets the rest, and the
        // socket, be closed.
        if (this.inputStream != null){
            try {
                this.inputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (this.outputStream != null){
            try {
                this.outputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (this.socket != null){
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
        }
        this.lock.unlock();
    }

    public void setSyncStatus(SyncStatus status){
        this.syncStatus = status;
    }

    public void setName(String str){
        this.name = str;
    }

    // removeBond is a hidden BluetoothDevice method, reached by reflection
    public boolean unpair() {
        boolean result = false;
        try {
            // Any failure, such as the method being absent, lands in the catch and leaves the
            // result false.
            Method removeBond = this.device.getClass().getMethod("removeBond");
            result = (Boolean) removeBond.invoke(this.device);
        } catch (Exception ignored) { }
        return result;
    }

    public boolean connect(){
        boolean result = false;
        this.lock.lock();
        close();


        try{
            try{
                // The field is set before connecting, so after a failed connect it still holds the
                // unconnected socket.
                this.socket = this.device.createRfcommSocketToServiceRecord(SPP_UUID);
                try {
                    this.socket.connect();
                    try {
                        this.inputStream = new BufferedInputStream(this.socket.getInputStream());
                        this.outputStream = this.socket.getOutputStream();
                        // Reached only when the socket connected and both streams were attached.
                        result = true;
                    }catch (Exception streamError){
                        Log.e("VHM", "connect(): Error attaching i/o streams to socket.", streamError);
                    }
                }catch (Exception connectError){
                    Log.e("VHM", "connect(): Exception thrown during connect: ", connectError);
                }
            }catch (Exception bindError){
                Log.e("VHM", "connect(): Failed to bind to RFCOMM by UUID."
                        , bindError);
            }
        }catch (Exception ignored){}

        this.lock.unlock();
        return result;
    }
    public BluetoothDevice getDevice(){
        return this.device;
    }
    public BluetoothSocket getSocket(){
        return this.socket;
    }
    public BufferedInputStream getInputStream(){
        return this.inputStream;
    }
    public OutputStream getOutputStream(){
        return this.outputStream;
    }
    public String getName(){
        return this.name;
    }
    public String getAddress(){
        return this.device.getAddress();
    }
    public SyncStatus getSyncStatus(){
        return this.syncStatus;
    }
}
