package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** A response APDU: data followed by the status word. */
public final class ApduResult {

    private final byte[] data;
    private final StatusWord status;

    public ApduResult(byte[] response) {
        if (response == null || response.length < 2) {
            throw new IllegalArgumentException("A response holds at least its status word");
        }
        this.data = Arrays.copyOf(response, response.length - 2);
        this.status = StatusWord.parse(Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    public StatusWord status() {
        return status;
    }

    public byte[] data() {
        return data.clone();
    }

    public boolean hasData() {
        return data.length > 0;
    }

    /** SW1 61: more response bytes wait for a GET RESPONSE. */
    public boolean isMoreDataStatus() {
        return status.sw1() == StatusWord.BYTES_REMAINING.sw1();
    }

    /** 9000, or 61xx. */
    public boolean isValidStatus() {
        return status.equals(StatusWord.NO_ERROR) || isMoreDataStatus();
    }

    public byte[] toBytes() {
        byte[] bytes = Arrays.copyOf(data, data.length + 2);
        bytes[data.length] = status.sw1();
        bytes[data.length + 1] = status.sw2();
        return bytes;
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return "ApduResult{" + toHexString() + "}";
    }
}
