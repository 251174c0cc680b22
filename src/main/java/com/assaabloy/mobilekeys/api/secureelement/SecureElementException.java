package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The secure element refused a command or gave no data.
 */
public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, StatusWord statusWord) {
        super(message);
    }
}
