package com.telvidex.fleetgenius;

/**
 * Byte order of the values sent to the device: most significant byte first.
 */
public class PacketCodec {

    public static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
