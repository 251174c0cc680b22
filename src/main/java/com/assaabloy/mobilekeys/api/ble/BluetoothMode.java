package com.assaabloy.mobilekeys.api.ble;

/**
 * How the phone meets readers over Bluetooth LE: it scans for them (central), or it also advertises and
 * readers connect to it (peripheral).
 */
public enum BluetoothMode {
    CENTRAL,
    PERIPHERAL
}
