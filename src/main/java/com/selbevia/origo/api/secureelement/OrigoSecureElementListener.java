package com.selbevia.origo.api.secureelement;

/**
 * Told when the data of a secure element has changed.
 */
public interface OrigoSecureElementListener {

    void onSecureElementChange();
}
