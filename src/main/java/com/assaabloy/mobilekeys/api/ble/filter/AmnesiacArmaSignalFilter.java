package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

/**
 * An ARMA filter (each sample moves the value by {@code coefficient} of the difference) that forgets its
 * value when no sample came for {@code memoryMillis}.
 */
public class AmnesiacArmaSignalFilter implements SignalFilter {

    private final double coefficient;
    private final long memoryMillis;
    private double value;
    private long lastSampleTime = -1;

    public AmnesiacArmaSignalFilter(double coefficient, long memoryMillis) {
        this.coefficient = coefficient;
        this.memoryMillis = memoryMillis;
    }

    @Override
    public double filter(int rssi) {
        long now = SystemClock.elapsedRealtime();
        if (lastSampleTime < 0 || now - lastSampleTime > memoryMillis) {
            value = rssi;
        } else {
            value = value - coefficient * (value - rssi);
        }
        lastSampleTime = now;
        return value;
    }
}
