package com.assaabloy.mobilekeys.api.ble;

public enum Movement {
    TOWARDS,
    AWAY,
    STATIC
}
