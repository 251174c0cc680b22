package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * Opens a readback session on the key server for one credential.
 */
public class Open {

    private final String appId;
    private final String credentialId;

    public Open(String appId, String credentialId) {
        this.appId = appId;
        this.credentialId = credentialId;
    }
}
