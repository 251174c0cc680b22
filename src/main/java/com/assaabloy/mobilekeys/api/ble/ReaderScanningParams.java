package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * How scanned readers are tracked: the signal filter each reader gets.
 */
public class ReaderScanningParams {

    private final SignalFilterCreator signalFilterCreator;

    public ReaderScanningParams() {
        this(new SignalFilterCreator() {
            @Override
            public SignalFilter createFilter(String address) {
                return new AmnesiacArmaSignalFilter(0.6, 2000L);
            }
        });
    }

    public ReaderScanningParams(SignalFilterCreator signalFilterCreator) {
        this.signalFilterCreator = signalFilterCreator;
    }

    public SignalFilterCreator getSignalFilterCreator() {
        return signalFilterCreator;
    }
}
