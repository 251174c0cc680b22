package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A command from the key server: an APDU script for the secure element, or a request to poll again later.
 */
public class SeosCommand {

    private String commandId;
    private SeosCommandType seosCommandType;
    private long pollIntervalMillis;
    private List<String> snmpApdus;

    public String getCommandId() {
        return commandId;
    }

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
