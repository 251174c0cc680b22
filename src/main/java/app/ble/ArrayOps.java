package app.ble;

/**
 * Array helpers of the card runtime. Copies return the end offset in the destination.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    public static short copyBytes(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short copyArray(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return copyBytes(src, srcOff, dest, destOff, length);
    }

    public static short copy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return copyBytes(src, srcOff, dest, destOff, length);
    }

    public static short copyTo(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return copyBytes(src, srcOff, dest, destOff, length);
    }

    public static short copyBytesNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return copyBytes(src, srcOff, dest, destOff, length);
    }

    public static short copyBlock(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return copyBytes(src, srcOff, dest, destOff, length);
    }

    public static short fillBytes(byte[] dest, short offset, short length, byte value) {
        java.util.Arrays.fill(dest, offset, offset + length, value);
        return (short) (offset + length);
    }

    public static short fill(byte[] dest, short offset, short length, byte value) {
        return fillBytes(dest, offset, length, value);
    }

    public static short wipe(byte[] dest, short offset, short length, byte value) {
        return fillBytes(dest, offset, length, value);
    }

    public static short getShort(byte[] src, short offset) {
        return (short) ((src[offset] << 8) | (src[offset + 1] & 0xFF));
    }

    public static short readShort(byte[] src, short offset) {
        return getShort(src, offset);
    }

    public static short putShort(byte[] dest, short offset, short value) {
        dest[offset] = (byte) (value >> 8);
        dest[offset + 1] = (byte) value;
        return (short) (offset + 2);
    }

    public static short writeShort(byte[] dest, short offset, short value) {
        return putShort(dest, offset, value);
    }

    public static short encodeLength(byte[] dest, short offset, short value) {
        return putShort(dest, offset, value);
    }

    /** Compares two ranges byte by byte as unsigned values: -1, 0 or 1. */
    public static byte compare(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        for (int i = 0; i < length; i++) {
            int a = src[srcOff + i] & 0xFF;
            int b = dest[destOff + i] & 0xFF;
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }
}
