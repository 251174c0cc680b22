package com.assaabloy.mobilekeys.api.ble;

/**
 * The RSSI thresholds a reader advertises.
 */
public class RssiConfiguration {

    private final int rssiNear;
    private final int rssiNearStart;
    private final int rssiFarStart;
    private final int rssiFar;

    public RssiConfiguration(int rssiNear, int rssiNearStart, int rssiFarStart, int rssiFar) {
        this.rssiNear = rssiNear;
        this.rssiNearStart = rssiNearStart;
        this.rssiFarStart = rssiFarStart;
        this.rssiFar = rssiFar;
    }
}
