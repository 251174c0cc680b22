package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * What happens to a network reader connection, posted on the event bus: opened, a response's status, closed.
 */
public final class NetworkConnectionEvent {

    public enum Type {
        OPENED,
        INFO,
        CLOSED
    }

    private final Type type;
    private final String label;
    private final ReaderConnectionInfoType infoType;

    private NetworkConnectionEvent(Type type, String label, ReaderConnectionInfoType infoType) {
        this.type = type;
        this.label = label;
        this.infoType = infoType;
    }

    public static NetworkConnectionEvent connectionOpened(String label) {
        return new NetworkConnectionEvent(Type.OPENED, label, null);
    }

    public static NetworkConnectionEvent connectionInfo(String label, ReaderConnectionInfoType infoType) {
        return new NetworkConnectionEvent(Type.INFO, label, infoType);
    }

    public static NetworkConnectionEvent connectionClosed(String label) {
        return new NetworkConnectionEvent(Type.CLOSED, label, null);
    }

    public Type getType() {
        return type;
    }

    /** The reader's host:port and path. */
    public String getLabel() {
        return label;
    }

    /** For an INFO event: what the response's status word means; null otherwise. */
    public ReaderConnectionInfoType getInfoType() {
        return infoType;
    }

    @Override
    public String toString() {
        return infoType == null ? type + " " + label : type + " " + label + " " + infoType;
    }
}
