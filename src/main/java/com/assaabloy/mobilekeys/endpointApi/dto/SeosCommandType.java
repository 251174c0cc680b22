package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {
    POLL,
    ISSUE,
    UPDATE,
    REVOKE,
    UNINSTALL
}
