package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/**
 * APDUs of a readback session: commands from the key server, or the secure element's responses to it.
 */
public class Apdus {

    private final String sessionId;
    private final List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
