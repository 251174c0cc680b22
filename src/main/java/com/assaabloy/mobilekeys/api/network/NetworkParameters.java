package com.assaabloy.mobilekeys.api.network;

/**
 * Timeouts for openings through a network reader, in milliseconds.
 */
public class NetworkParameters {

    public static final int DEFAULT_TIMEOUT_MS = 5000;

    private final int connectionTimeout;
    private final int packetTimeout;

    public NetworkParameters(int connectionTimeout, int packetTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.packetTimeout = packetTimeout;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int packetTimeout() {
        return packetTimeout;
    }
}
