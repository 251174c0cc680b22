package com.assaabloy.seos.access.internal.util;

/** Array helpers. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array, or {@code null} for {@code null}. */
    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }
}
