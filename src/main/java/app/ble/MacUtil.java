/*
 * Static MAC helpers. They compare a calculated MAC with an expected one, cut a MAC to its first
 * eight bytes, and encode a BigInteger as a fixed 32-byte field.
 */
package app.ble;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class MacUtil {
    private static final int COORD_LENGTH = 32;
    public static final int TRUNCATED_MAC_LENGTH = 8;

    private MacUtil() {
    }

    public static void verifyMac(byte[] calculated, byte[] expected) {
        if (!Arrays.equals(calculated, expected)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(expected) + ", calculated: " + HexUtils.toHex(calculated));
        }
    }

    public static byte[] toFixedBytes(BigInteger bigInteger) {
        // Bouncy Castle writes the value unsigned and big-endian, left-padded with zeros to 32
        // bytes.
        return BigIntegers.asUnsignedByteArray(COORD_LENGTH, bigInteger);
    }

    public static byte[] truncateMac(byte[] mac) {
        // Input shorter than eight bytes is padded with zeros up to eight.
        return mac != null ? Arrays.copyOf(mac, TRUNCATED_MAC_LENGTH) : null;
    }
}
