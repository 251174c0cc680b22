package com.assaabloy.seos.access.util;

/** A failure in the Seos protocol or its data. */
public class SeosException extends RuntimeException {

    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
