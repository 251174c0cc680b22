package com.assaabloy.mobilekeys.api.ble;

import java.util.Collection;

import app.ble.SessionConfig;

/**
 * A door reader seen by the SDK.
 */
public abstract class Reader {

    private final String id;
    private final String name;

    private SessionConfig sessionConfig;

    protected Reader(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Reader(String id, String name, SessionConfig sessionConfig) {
        this(id, name);
        this.sessionConfig = sessionConfig;
    }

    public String address() {
        return id;
    }

    public String getName() {
        return name;
    }

    public abstract int rssi();

    public abstract int rawRssi();

    public abstract long lastScanTimeStamp();

    public abstract Movement getMovement();

    public abstract Collection<Long> scanHistory();
}
