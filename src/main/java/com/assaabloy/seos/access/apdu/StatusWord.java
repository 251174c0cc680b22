package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/** The two status bytes SW1 SW2 that end an APDU response. */
public final class StatusWord {

    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    public static final StatusWord BYTES_REMAINING = new StatusWord(0x61, 0x00);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x67, 0x00);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    private final byte sw1;
    private final byte sw2;

    private StatusWord(int sw1, int sw2) {
        this.sw1 = (byte) sw1;
        this.sw2 = (byte) sw2;
    }

    /** Reads the status word from two bytes. */
    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            throw new IllegalArgumentException("A status word has two bytes");
        }
        return new StatusWord(bytes[0], bytes[1]);
    }

    byte sw1() {
        return sw1;
    }

    byte sw2() {
        return sw2;
    }

    public byte[] toBytes() {
        return new byte[] {sw1, sw2};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusWord)) {
            return false;
        }
        StatusWord other = (StatusWord) o;
        return sw1 == other.sw1 && sw2 == other.sw2;
    }

    @Override
    public int hashCode() {
        return ((sw1 & 0xFF) << 8) | (sw2 & 0xFF);
    }

    @Override
    public String toString() {
        return "StatusWord{" + toHexString() + "}";
    }
}
