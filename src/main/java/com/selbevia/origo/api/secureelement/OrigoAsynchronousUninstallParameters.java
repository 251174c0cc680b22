package com.selbevia.origo.api.secureelement;

/**
 * What an asynchronous uninstall reports back when it is done: the command id and its acknowledgement.
 */
public class OrigoAsynchronousUninstallParameters {

    private final String commandId;
    private final String acknowledgement;

    public OrigoAsynchronousUninstallParameters(String commandId, String acknowledgement) {
        this.commandId = commandId;
        this.acknowledgement = acknowledgement;
    }
}
