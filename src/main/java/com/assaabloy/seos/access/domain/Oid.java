package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** An object identifier (tag 06), the name of an ADF. */
public class Oid extends DataObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    public Oid(byte[] data) {
        super(TAG, data);
    }

    /** Tag, length and value. */
    public byte[] tlvEncode() {
        byte[] data = seosData();
        return new FluentOutputStream().write(TAG.toBytes()).writeLength(data.length).write(data).toByteArray();
    }
}
