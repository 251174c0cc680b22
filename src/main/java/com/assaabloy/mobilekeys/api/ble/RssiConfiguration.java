package com.assaabloy.mobilekeys.api.ble;

/**
 * The RSSI levels a reader advertises: near, near start, far start and far.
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
