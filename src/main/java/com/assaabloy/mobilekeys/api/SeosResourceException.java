package com.assaabloy.mobilekeys.api;

public class SeosResourceException extends Exception {

    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
