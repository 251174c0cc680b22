package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * Creates the signal filter for one reader, by its address.
 */
public interface SignalFilterCreator {
    SignalFilter createFilter(String address);
}
