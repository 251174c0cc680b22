package com.assaabloy.mobilekeys.common.tools;

/** The SDK's name for the Seos library's hex helpers. */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toHex(bytes);
    }

    public static byte[] toBytes(String hex) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toBytes(hex);
    }
}
