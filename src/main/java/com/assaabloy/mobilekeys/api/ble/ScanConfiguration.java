package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ble.AdvertisementData;
import app.ble.ConnectionOptions;

/**
 * The app's settings for scanning for readers, given to the SDK's initialisation.
 */
public class ScanConfiguration {

    /** A reader without manufacturer data in its advertisement: profile 1, no opening types. */
    private static final AdvertisementData DEFAULT_ADVERTISEMENT = new AdvertisementData((byte) 1, 0, 0, 0, 0,
            false, false, false, new byte[0], null, EnumSet.noneOf(OpeningType.class));

    private final boolean allowBackgroundScanning;
    private final BluetoothMode bluetoothMode;
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final OpeningTriggerMediator rootOpeningTrigger = new OpeningTriggerMediator();
    private final ConnectionOptions readerConnectionParams = new ConnectionOptions() {
    };
    private final ReaderScanningParams readerScanningParams = new ReaderScanningParams();

    private ScanConfiguration(Builder builder) {
        this.allowBackgroundScanning = builder.allowBackgroundScanning;
        this.bluetoothMode = builder.bluetoothMode;
        this.lockServiceCodeUuids = Collections.unmodifiableMap(new LinkedHashMap<>(builder.lockServiceCodeUuids));
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    /** PERIPHERAL: besides scanning, the phone advertises and readers connect to it. */
    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    /** The GATT service and characteristic of the readers, by lock service code. */
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public ConnectionOptions getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    public ScanMode scanMode() {
        return ScanMode.OPTIMIZE_POWER_CONSUMPTION;
    }

    /** Null: the scanner builds its own filter on the readers' service UUIDs. */
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    /** Null: the scanner builds its settings from the scan mode. */
    public ScanSettings scanSettings() {
        return null;
    }

    /** How often seen readers are checked for expiry, in ms. */
    public long scanCleanupInterval() {
        return 1000L;
    }

    /** How long a reader stays listed after it was last seen, in ms. */
    public long scanTimeout() {
        return 5000L;
    }

    public AdvertisementData defaultAdvertisementVendorData() {
        return DEFAULT_ADVERTISEMENT;
    }

    public RssiSensitivity rssiSensitivity() {
        return RssiSensitivity.NORMAL;
    }

    public static class Builder {
        private boolean allowBackgroundScanning;
        private BluetoothMode bluetoothMode = BluetoothMode.CENTRAL;
        private final Map<Integer, UuidPair> lockServiceCodeUuids = new LinkedHashMap<>();

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        public Builder setBluetoothMode(BluetoothMode bluetoothMode) {
            this.bluetoothMode = bluetoothMode;
            return this;
        }

        public Builder addLockServiceCode(int lockServiceCode, UuidPair uuids) {
            this.lockServiceCodeUuids.put(lockServiceCode, uuids);
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
