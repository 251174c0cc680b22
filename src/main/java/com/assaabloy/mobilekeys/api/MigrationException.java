package com.assaabloy.mobilekeys.api;

/** A step of the migration after an upgrade failed. */
public class MigrationException extends MobileKeysException {

    public MigrationException(String message) {
        this(message, null);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, MobileKeysApiErrorCode.INTERNAL_ERROR, cause, null);
    }
}
