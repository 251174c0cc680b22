package com.selbevia.origo.statistics;

import java.util.AbstractMap;

public class FileSystemProtectionFailedEvent extends StatisticsEventImpl {
    private final static String ERROR = "Error";

    public static enum EventError {
        DECRYPTION_ERROR,
        ENCRYPTION_ERROR,
        NO_KEYS_DECRYPTION,
        NO_KEYS_ENCRYPTION,
        DEVICE_ID_HMAC,
        NIL_KEY_DECRYPTION,
        NIL_KEY_ENCRYPTION
    }

    public FileSystemProtectionFailedEvent(EventError error) {
        super(StatisticsEvent.EventType.FILE_SYSTEM_PROTECTION_FAILED, new AbstractMap.SimpleEntry<>(ERROR, error.name()));
    }
}
