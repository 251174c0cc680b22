package com.assaabloy.seos.access.domain;

/** The counter of a key's one-time passwords, a big-endian number. */
public class OtpCounter extends DataObject {

    public OtpCounter(byte[] data) {
        super(new SeosTag(0xDF21), data);
    }

    public long counter() {
        long counter = 0;
        for (byte b : seosData()) {
            counter = (counter << 8) | (b & 0xFF);
        }
        return counter;
    }
}
