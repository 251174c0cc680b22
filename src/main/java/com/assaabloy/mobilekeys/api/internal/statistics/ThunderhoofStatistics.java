package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

/**
 * What the statistics server knows about a device model: the openings verified on it (by opening type
 * name, and "NFC") and the RSSI sensitivity recommended for it.
 */
public class ThunderhoofStatistics {

    private static final String NFC = "NFC";

    private final Map<String, Boolean> verified;
    private final String rssiSensitivity;

    public ThunderhoofStatistics(Map<String, Boolean> verified, String rssiSensitivity) {
        this.verified = verified;
        this.rssiSensitivity = rssiSensitivity;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    public boolean supportsNfc() {
        return Boolean.TRUE.equals(verified.get(NFC));
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return Boolean.TRUE.equals(verified.get(openingType.name()));
    }

    public RssiSensitivity rssiCompensation() {
        return RssiSensitivity.valueOf(rssiSensitivity);
    }
}
