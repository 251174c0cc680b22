package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening is triggered; each type has its own bit in the first byte of a reader's advertisement.
 */
public enum OpeningType {
    PROXIMITY(0x01),
    MOTION(0x02),
    SEAMLESS(0x04),
    PROXIMITY_ENHANCED(0x08),
    APPLICATION_SPECIFIC(0x20);

    private final int bitMask;

    OpeningType(int bitMask) {
        this.bitMask = bitMask;
    }

    public int supportedBitMask() {
        return bitMask;
    }
}
