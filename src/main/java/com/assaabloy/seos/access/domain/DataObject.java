package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/** A TLV object of any tag. */
public class DataObject implements SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public DataObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }
}
