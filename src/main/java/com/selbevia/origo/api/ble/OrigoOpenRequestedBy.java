package com.selbevia.origo.api.ble;

public enum OrigoOpenRequestedBy {
    DEFAULT,
    WIDGET,
    WEAR,
    LIST
}
