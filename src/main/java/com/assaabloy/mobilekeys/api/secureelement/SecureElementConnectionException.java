package com.assaabloy.mobilekeys.api.secureelement;

import java.io.IOException;

/**
 * The connection to the secure element failed.
 */
public class SecureElementConnectionException extends RuntimeException {

    public SecureElementConnectionException(String message, IOException cause) {
        super(message, cause);
    }
}
