package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * Internal failure; it reaches the app's callbacks as the {@link MobileKeysException} it is.
 */
public class ApiException extends MobileKeysException {

    public ApiException(InternalErrorCode errorCode) {
        this(errorCode, null, errorCode.name());
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, errorCode.name());
    }

    public ApiException(InternalErrorCode errorCode, String message) {
        this(errorCode, null, message);
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause, String message) {
        super(message, MobileKeysApiErrorCode.valueOf(errorCode.name()), cause, null);
    }

    /** The failure as one line for an error event: its class and message. */
    public String stringified() {
        return toString();
    }
}
