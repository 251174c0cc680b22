package com.assaabloy.mobilekeys.api.secureelement;

/**
 * What an asynchronous uninstall reports back when it is done: the command id and its acknowledgement.
 */
public class AsynchronousUninstallParameters {

    private final String commandId;
    private final String acknowledgement;

    public AsynchronousUninstallParameters(String commandId, String acknowledgement) {
        this.commandId = commandId;
        this.acknowledgement = acknowledgement;
    }
}
