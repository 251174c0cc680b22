package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/** A byte stream whose writes chain. */
public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public FluentOutputStream write(byte b) {
        out.write(b);
        return this;
    }

    /** Writes a BER-TLV length: one byte below 128, else 81 or 82 and the length bytes. */
    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write((byte) length);
        }
        if (length <= 0xFF) {
            return write((byte) 0x81).write((byte) length);
        }
        return write((byte) 0x82).write((byte) (length >> 8)).write((byte) length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public int size() {
        return out.size();
    }
}
