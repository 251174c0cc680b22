package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import app.ble.AdvertisementData;

/**
 * The app's settings for scanning for readers, given to the SDK's initialisation.
 */
public class ScanConfiguration {

    /** Heads of the readers' service and characteristic UUIDs; the low byte is the lock service code. */
    private static final String SERVICE_UUID_PREFIX = "00009800-0000-1000-8000-00177a";
    private static final String CHARACTERISTIC_UUID_PREFIX = "00009900-0000-1000-8000-00177a";

    private final boolean allowBackgroundScanning;
    private final int[] lockServiceCodes;

    private ScanConfiguration(Builder builder) {
        this.allowBackgroundScanning = builder.allowBackgroundScanning;
        this.lockServiceCodes = builder.lockServiceCodes;
    }

    /** The UUIDs of each lock service code the SDK opens. */
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        Map<Integer, UuidPair> uuids = new LinkedHashMap<>();
        for (int code : lockServiceCodes) {
            UUID service = AdvertisementData.toServiceUuid(SERVICE_UUID_PREFIX, code);
            UUID characteristic = AdvertisementData.toCharacteristicUuid(CHARACTERISTIC_UUID_PREFIX, code);
            uuids.put(code, new UuidPair(service, characteristic));
        }
        return uuids;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public static class Builder {
        private boolean allowBackgroundScanning;
        private int[] lockServiceCodes = {2};

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        public Builder setLockServiceCodes(int... lockServiceCodes) {
            this.lockServiceCodes = lockServiceCodes;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
