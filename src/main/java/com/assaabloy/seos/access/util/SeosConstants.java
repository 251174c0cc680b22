package com.assaabloy.seos.access.util;

import com.assaabloy.seos.access.internal.util.HexUtils;

/** Seos constants. */
public final class SeosConstants {
    private static final byte[] SEOS_APPLET_AID = HexUtils.toBytes("A0000004400001010001");

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return SEOS_APPLET_AID.clone();
    }
}
