package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Smooths a series of RSSI samples.
 */
public interface SignalFilter {
    double filter(int rssi);
}
