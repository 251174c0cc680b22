package com.assaabloy.seos.access.domain;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/** Reads BER-TLV objects one after another from bytes. */
public class SeosInputStream {
    private final ByteArrayInputStream in;

    public SeosInputStream(byte[] bytes) {
        this.in = new ByteArrayInputStream(bytes);
    }

    /** The next object, or {@code null} at the end of the bytes. */
    public SeosObject readObject() throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int tag = first;
        if ((first & 0x1F) == 0x1F) {
            int next;
            do {
                next = readByte();
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        byte[] data = new byte[readLength()];
        if (in.read(data, 0, data.length) != data.length && data.length > 0) {
            throw new EOFException("TLV value shorter than its length");
        }
        return tag == Oid.TAG.tag() ? new Oid(data) : new DataObject(new SeosTag(tag), data);
    }

    private int readLength() throws IOException {
        int first = readByte();
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = first & 0x7F; i > 0; i--) {
            length = (length << 8) | readByte();
        }
        return length;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("TLV object cut short");
        }
        return b;
    }
}
