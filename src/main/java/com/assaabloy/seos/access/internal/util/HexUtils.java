package com.assaabloy.seos.access.internal.util;

import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;

/** Hex text for bytes, upper case; parsing skips white space. */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return Hex.toHexString(bytes).toUpperCase(Locale.ROOT);
    }

    public static String toHex(byte b) {
        return toHex(new byte[] {b});
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex);
    }
}
