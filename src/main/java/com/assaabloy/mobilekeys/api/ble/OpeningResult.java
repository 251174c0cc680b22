package com.assaabloy.mobilekeys.api.ble;

/**
 * The outcome of a finished opening: its status, the reader's detail bytes and the opening type.
 */
public class OpeningResult {

    private final OpeningStatus status;
    private final byte[] detail;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus status, byte[] detail, OpeningType openingType) {
        this.status = status;
        this.detail = detail;
        this.openingType = openingType;
    }

    public OpeningStatus getStatus() {
        return status;
    }

    public byte[] getDetail() {
        return detail;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }
}
