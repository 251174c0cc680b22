package com.assaabloy.seos.access.util;

/** The card answered with a cryptogram for another challenge counter than the expected one. */
public class InvalidCounterException extends SeosException {
    public InvalidCounterException(short counter) {
        super("Invalid challenge counter: " + counter);
    }
}
