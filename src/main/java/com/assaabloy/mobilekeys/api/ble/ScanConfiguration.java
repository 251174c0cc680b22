package com.assaabloy.mobilekeys.api.ble;

/**
 * The app's settings for scanning for readers, given to the SDK's initialisation.
 */
public class ScanConfiguration {

    private final boolean allowBackgroundScanning;

    private ScanConfiguration(Builder builder) {
        this.allowBackgroundScanning = builder.allowBackgroundScanning;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public static class Builder {
        private boolean allowBackgroundScanning;

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
