package app.ble;

import java.util.Arrays;

/**
 * Application identifier of an applet in the card runtime.
 */
public class Aid {

    private final byte[] bytes;

    public Aid(byte[] src, short offset, byte length) {
        bytes = Arrays.copyOfRange(src, offset, offset + length);
    }

    /** Writes the AID bytes into dest and returns their count. */
    public byte writeAid(byte[] dest, short offset) {
        System.arraycopy(bytes, 0, dest, offset, bytes.length);
        return (byte) bytes.length;
    }

    /** Whether the given bytes are the start of this AID. */
    public boolean matchesPrefix(byte[] src, short offset, byte length) {
        if (length > bytes.length) {
            return false;
        }
        return ArrayOps.compare(bytes, (short) 0, src, offset, length) == 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Aid && Arrays.equals(bytes, ((Aid) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
