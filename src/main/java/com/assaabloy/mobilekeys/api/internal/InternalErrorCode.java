package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    API_SESSION_CLOSED,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_ERROR,
    UNKNOWN_INVITATION_CODE;

    /**
     * Error for an unsuccessful HTTP status from the server: a server-side failure (5xx) is a
     * communication failure, any other status an unknown error.
     */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        return statusCode >= 500 ? SERVER_COMMUNICATION_FAILED : UNKNOWN_ERROR;
    }
}
