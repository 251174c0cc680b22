/*
 * Derives session material from a symmetric key pair and a controller counter. CMAC blocks
 * computed over counter-tagged input are concatenated, then split into a prefix and a session key.
 * These are returned in a value type that copies its arrays in and out.
 */
package app.ble;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public class SessionKeys {

    private static final int SIZE = 22;
    private static final byte[] HEADER = HexUtils.toBytes("000000000000000000 02 00");

    private SessionKeys() {
    }

    // Counter-mode CMAC derivation until at least SIZE bytes are produced
    public static DerivedKeys deriveKeys(SymmetricKeyPair symmetricKeyPair, short controllerCounter) {

        FluentOutputStream out = new FluentOutputStream();

        // The index starts at 0x01 and increments per block, so successive CMAC inputs differ only
        // in the last byte.
        byte i = 0x01;
        while (out.size() < SIZE) {
            byte[] data = new FluentOutputStream()
                    .write(ByteUtils.shortToByteArray(controllerCounter))
                    .write(HEADER)
                    .write(ByteUtils.shortToByteArray((short) 0xB0))
                    .write(i++)
                    .toByteArray();

            // If each CMAC is 16 bytes, the loop runs twice, giving 32 bytes of which only the
            // first 22 are used.
            byte[] cmac = symmetricKeyPair.macKey().cmac(data);
            out.write(cmac);
        }
        byte[] key = out.toByteArray();

        // The prefix is the counter bytes followed by derived bytes 0 to 5; the key takes bytes 6
        // to 21, which SIZE guarantees exist.
        byte[] prefix = new FluentOutputStream()
                .write(ByteUtils.shortToByteArray(controllerCounter))
                .write(Arrays.copyOfRange(key, 0, 6))
                .toByteArray();
        byte[] skey = Arrays.copyOfRange(key, 6, 22);

        return new DerivedKeys(prefix, skey);
    }


    public static class DerivedKeys {

        private final byte[] prefix;
        private final byte[] key;

        public DerivedKeys(byte[] prefix, byte[] key) {
            this.prefix = ArrayUtils.copy(prefix);
            this.key = ArrayUtils.copy(key);
        }

        public byte[] getPrefix() {
            return ArrayUtils.copy(prefix);
        }

        public byte[] getKey() {
            return ArrayUtils.copy(key);
        }
    }
}
