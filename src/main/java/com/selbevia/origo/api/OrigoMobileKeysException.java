package com.selbevia.origo.api;

import com.assaabloy.mobilekeys.api.MobileKeysException;

public class OrigoMobileKeysException extends Exception {

    public OrigoMobileKeysException(MobileKeysException cause) {
        super(cause.getMessage(), cause);
    }
}
