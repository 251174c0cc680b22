package com.assaabloy.mobilekeys.api.ble;

/**
 * The state of a Bluetooth LE session with a reader.
 */
public enum SessionState {
    CONNECTING,
    CONNECTED,
    DISCOVERING,
    DISCOVERED,
    SUBSCRIBING,
    SUBSCRIBED,
    UNSUBSCRIBED,
    MTU_UPDATED,
    REQUESTING_MTU_UPDATE,
    REQUEST_CONNECTION_PRIORITY,
    TRANSMIT,
    RECEIVE,
    TIMEOUT,
    DISCONNECTING,
    DISCONNECTED,
    CLOSED
}
