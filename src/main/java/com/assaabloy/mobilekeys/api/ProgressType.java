package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/**
 * What the SDK is doing while it syncs with the key server.
 */
public enum ProgressType {
    POLLING,
    ISSUING_KEY,
    UPDATING_KEY,
    REVOKING_KEY,
    UNINSTALLING;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        switch (commandType) {
            case ISSUE:
                return ISSUING_KEY;
            case UPDATE:
                return UPDATING_KEY;
            case REVOKE:
                return REVOKING_KEY;
            case UNINSTALL:
                return UNINSTALLING;
            default:
                return POLLING;
        }
    }
}
