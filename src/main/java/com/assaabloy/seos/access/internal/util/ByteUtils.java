package com.assaabloy.seos.access.internal.util;

/** Byte conversions. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** The short as two bytes, big-endian. */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
