package com.assaabloy.seos.access.internal.util;

/** Bit tests. */
public final class BitOperation {
    private BitOperation() {
    }

    /** Whether bit {@code bit} (0 = least significant) of {@code value} is set. */
    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) != 0;
    }
}
