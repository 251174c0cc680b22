package com.assaabloy.mobilekeys.api.ble;

/**
 * The states of a Bluetooth LE session with a reader.
 */
public enum SessionState {
    CONNECTING,
    CONNECTED,
    DISCOVERING,
    DISCOVERED,
    REQUESTING_MTU_UPDATE,
    MTU_UPDATED,
    REQUEST_CONNECTION_PRIORITY,
    SUBSCRIBING,
    SUBSCRIBED,
    UNSUBSCRIBED,
    TRANSMIT,
    RECEIVE,
    TIMEOUT,
    DISCONNECTING,
    DISCONNECTED,
    CLOSED;

    /** True once the session is over: nothing more happens on it. */
    public boolean isFinal() {
        return this == DISCONNECTED || this == CLOSED;
    }

    /** True while the connection is still being set up: a lost link then is tried again. */
    public boolean canReconnect() {
        switch (this) {
            case CONNECTING:
            case CONNECTED:
            case DISCOVERING:
            case DISCOVERED:
            case REQUESTING_MTU_UPDATE:
            case MTU_UPDATED:
            case REQUEST_CONNECTION_PRIORITY:
            case SUBSCRIBING:
                return true;
            default:
                return false;
        }
    }
}
