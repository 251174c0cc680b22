package app.ble;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * Reusable byte buffer with a ready-flag.
 *
 * Use {@link #storeBytes} to store data; check {@link #isReady()} before reading;
 * use {@link #toBytes(byte)} to retrieve a copy in the requested memory space;
 * use {@link #clearValue()} to wipe and reset for reuse.
 */
public final class KeyBuffer {
    /**
     * The BigInteger and byte-range constructors never set storageType, so they always use plain
     * arrays.
     */
    private byte[] bytes;
    private boolean ready = false;
    private byte storageType;

    public KeyBuffer() {
        this((byte) 0);
    }

    public KeyBuffer(byte storageType) {
        this.ready = false;
        this.storageType = storageType;
    }

    /**
     * toByteArray is signed, so 255 is stored as {0x00, 0xFF}, two bytes. setBigInteger stores the
     * same value as {0xFF}.
     */
    public KeyBuffer(BigInteger value) {
        this(value.toByteArray(), (short) 0, (short) value.toByteArray().length);
    }

    public KeyBuffer(byte[] data, short off, short len) {
        storeBytes(data, off, len);
    }

    /** Whether bytes have been stored and are ready to be read. */
    public final boolean isReady() {
        return ready;
    }

    /** Wipe contents and mark buffer as not-ready. */
    public final void clearValue() {
        // The array stays allocated and is reused by the next store of the same length.
        if (bytes != null) {
            ArrayOps.fillBytes(bytes, (short) 0, (short) bytes.length, (byte) 0);
        }
        this.ready = false;
    }

    /** Retrieve a copy of the stored bytes in the requested memory space. */
    public final byte[] toBytes(byte memSpace) {
        if (!this.ready) {
            ApduException.throwException((short) 2);
        }
        byte[] out = CryptoHub.newByteArray((short) this.bytes.length, memSpace);
        copyTo(out, (short) 0);
        return out;
    }

    /** Set the stored bytes (full replace) and mark ready. */
    public final void setBytes(byte[] src) {
        storeBytes(src, (short) 0, (short) src.length);
    }

    /** Copy stored bytes into a destination buffer. */
    public final short copyTo(byte[] dst, short dstOff) {
        if (!this.ready) {
            ApduException.throwException((short) 2);
        }
        // Throws status 1 when fewer than bytes.length slots remain after dstOff. Returns the
        // number of bytes copied.
        if (dst.length - dstOff < this.bytes.length) {
            ApduException.throwException((short) 1);
        }
        ArrayOps.copyArray(this.bytes, (short) 0, dst, dstOff, (short) this.bytes.length);
        return (short) this.bytes.length;
    }

    /** Store bytes from a source buffer segment. */
    public final void storeBytes(byte[] src, short off, short len) {
        // The array is reallocated only when the length changes; otherwise it is overwritten in
        // place. Storage types 1 and 2 allocate through CryptoHub in memory space 2.
        if (this.bytes == null || this.bytes.length != len) {
            switch (this.storageType) {
                case 1:
                case 2:
                    this.bytes = CryptoHub.newByteArray(len, (byte) 2);
                    break;
                default:
                    this.bytes = new byte[len];
                    break;
            }
        }
        ArrayOps.copyArray(src, off, this.bytes, (short) 0, len);
        this.ready = true;
    }

    /** Read stored bytes as a BigInteger (unsigned). */
    public final BigInteger toBigInteger() {
        if (!this.ready) {
            ApduException.throwException((short) 2);
        }
        return BigIntegers.fromUnsignedByteArray(this.bytes);
    }

    /** Write a BigInteger as unsigned big-endian bytes. */
    public final void setBigInteger(BigInteger value) {
        setBytes(BigIntegers.asUnsignedByteArray(value));
    }
}
