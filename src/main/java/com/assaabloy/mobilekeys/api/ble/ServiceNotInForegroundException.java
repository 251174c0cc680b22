package com.assaabloy.mobilekeys.api.ble;

public class ServiceNotInForegroundException extends IllegalStateException {

    public ServiceNotInForegroundException(String message) {
        super(message);
    }
}
