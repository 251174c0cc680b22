package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Told when the data of a secure element has changed.
 */
public interface SecureElementListener {

    void onSecureElementChange();
}
