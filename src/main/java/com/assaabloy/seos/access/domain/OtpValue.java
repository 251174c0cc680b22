package com.assaabloy.seos.access.domain;

import java.nio.charset.StandardCharsets;

/** A key's current one-time password, held as its digits. */
public class OtpValue extends DataObject {

    public OtpValue(byte[] data) {
        super(new SeosTag(0xDF20), data);
    }

    public String formatted() {
        return new String(seosData(), StandardCharsets.US_ASCII);
    }
}
