package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * What a reader connection reports for the status word of a response sent to the reader.
 */
public enum ReaderConnectionInfoType {
    SUCCESS,
    FAILURE;

    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        return StatusWord.NO_ERROR.equals(statusWord) ? SUCCESS : FAILURE;
    }
}
