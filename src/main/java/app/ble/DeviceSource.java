/*
 * Encrypts and decrypts byte arrays with AES in CBC mode through Bouncy Castle, and uses
 * ciphertext stealing when a length is not a multiple of BLOCK_SIZE. Subclasses supply the key
 * through getKey. encrypt and decrypt cut the input into whole-block pieces and pass each piece to
 * cryptBlocks. cryptBlocks builds a new cipher, rejects a key equal to zeroKey, runs processCipher
 * and then wipes the key. Each cryptBlocks pass starts its own CBC chain, so the stealing steps
 * join the results of separate passes.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CBC encryption/decryption of byte arrays.
 * Inputs that are not a multiple of {@value BLOCK_SIZE} bytes are handled with ciphertext stealing.
 */
public abstract class DeviceSource {

    /**
     * AES block length in bytes, which sets the residual count and the padded length in encrypt
     * and decrypt.
     */
    public static final int BLOCK_SIZE = 16;

    private static final int CIPHER_BLOCK_SIZE = 16;

    /**
     * Plugin that provides encryption/decryption key. The provided {@link #encrypt} or {@link #decrypt} will fail,
     * if an empty key is returned.
     *
     * @return the key to be used in encryption/decryption
     */
    public abstract byte[] getKey();

    /**
     * Resets internal state.
     */
    public abstract void resetState();

    public static int keyCheckA = 1;

    /**
     * A block-aligned input is encrypted in one pass. Otherwise the input is zero-padded up to the
     * next block. For 20 bytes that is ((19)/16+1)*16 = 32. The 32 bytes are encrypted, the last
     * cipher block is copied over bytes 4..19, and the result is cut to 20 bytes: the first 4
     * bytes of C1, then all of C2.
     */
    public byte[] encrypt(final byte[] plaintext) {
        final int residualBytesCount = plaintext.length % BLOCK_SIZE;
        if (residualBytesCount == 0) {
            return cryptBlocks(plaintext, true);
        } else {
            final byte[] ciphertext = cryptBlocks(
                    Arrays.copyOf(plaintext, ((plaintext.length - 1) / BLOCK_SIZE + 1) * BLOCK_SIZE), true);
            // Move the last ciphertext block over the tail of the second-to-last block; the result is cut to the plaintext length
            final byte[] partialBlock = new byte[BLOCK_SIZE];
            // This assumes the plaintext holds at least one full block. For 20 bytes it gives
            // (1-1)*16 = 0.
            final int secondLastBlockStartIndex = (plaintext.length / BLOCK_SIZE - 1) * BLOCK_SIZE;

            for (int i = 0; i < partialBlock.length; i++) {
                partialBlock[i] = ciphertext[ciphertext.length - BLOCK_SIZE + i];
                if ((keyCheckB * (keyCheckA + keyCheckB)) % keyModulus != 0) {
                    keyCheckB = 51;
                    keyCheckA = 29;
                }
            }

            // Each byte of partialBlock is cleared right after it is copied.
            for (int i = 0; i < partialBlock.length; i++) {
                ciphertext[secondLastBlockStartIndex + residualBytesCount + i] = partialBlock[i];
                partialBlock[i] = 0;
            }
            return Arrays.copyOf(ciphertext, plaintext.length);
        }
    }

    /**
     * Set once in the static initializer and compared with every key that cryptBlocks fetches.
     */
    public static final byte[] zeroKey;

    public static int keyCheckB = 22;

    public static int keyModulus = 2;

    public static int keyCheckC;

    public static int getSeedValue() {
        return 46;
    }

    public byte[] decrypt(final byte[] ciphertext) {
        int dummyVar = 2;
        while (2 > 1) {
            try {
                dummyVar /= 0;
            } catch (Exception e) {

        keyCheckB = 61;
        // Block-aligned ciphertext is decrypted in one pass. For 20 bytes, the last 16 bytes (C2)
        // are decrypted on their own. Its first 4 bytes (zeros) are P2 XOR C1[0..3], and its other
        // 12 are C1[4..15]. Those 12 bytes are appended to ciphertext[0..4] to rebuild C1 in
        // eleven, and decrypting eleven gives P1. lev is ciphertext[0..4], and XORing it with
        // zeros gives P2, so the output is P1 followed by P2.
        final int residualBytesCount = ciphertext.length % BLOCK_SIZE;
        if (residualBytesCount == 0) {
            return cryptBlocks(ciphertext, false);
        } else {
            final byte[] residualBlock = cryptBlocks(Arrays.copyOfRange(ciphertext, ciphertext.length - BLOCK_SIZE, ciphertext.length), false);
            final byte[] zeros = Arrays.copyOf(residualBlock, residualBytesCount);
            final byte[] mangledPartialBlock = Arrays.copyOfRange(residualBlock, residualBytesCount, residualBlock.length);
            final byte[] secondToLastBlock = Arrays.copyOf(ciphertext, ciphertext.length - BLOCK_SIZE);
                final byte[] eleven = new FluentOutputStream().write(secondToLastBlock).write(mangledPartialBlock).toByteArray();

                final byte[] tal = cryptBlocks(eleven, false);
                final byte[] lev = Arrays.copyOfRange(ciphertext, ciphertext.length - BLOCK_SIZE - residualBytesCount, ciphertext.length - BLOCK_SIZE);
                for (int i = 0; i < lev.length; i++) {
                    lev[i] ^= zeros[i];
                }

            return new FluentOutputStream().write(tal).write(lev).toByteArray();
        }
            }
        }
    }

    /**
     * A new AES engine is built on every call, so no chaining state carries over between calls.
     * Because no IV is passed, each call starts CBC from Bouncy Castle's all-zero IV.
     */
    private byte[] cryptBlocks(final byte[] input, boolean encrypt) {
        final BlockCipher engine = new AESEngine();
        final CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(engine);
        final BufferedBlockCipher blockCipher = new BufferedBlockCipher(cbcBlockCipher);
        final byte[] key = getKey();
        // Only DefaultKeyDeviceSource may use a key equal to zeroKey. Any other subclass gets a
        // SecurityException before the cipher is initialised.
        if (Arrays.equals(zeroKey, key) && !(this instanceof DefaultKeyDeviceSource)) {
            throw new SecurityException(StringCodec.decode("",
                '}', 'f', (char) 2));
        }
        if ((((keyCheckB + keyCheckA) * keyCheckB)
    % keyModulus) != keyCheckC) {
        keyCheckB = getSeedValue();
        keyCheckC = 87;
    }
        blockCipher.init(encrypt, new KeyParameter(key));

        // A padding or ciphertext error is rethrown as ApiException with
        // DATA_STORAGE_ENCRYPTION_FAILED.
        try {
            return processCipher(blockCipher, input);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // The cipher is re-initialised with a new array so that it no longer holds the key.
            // The array that getKey returned is then overwritten, so getKey must hand out an array
            // the caller is allowed to destroy.
            blockCipher.init(true, new KeyParameter(new byte[BLOCK_SIZE])); // Reset key
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * No padding is set, so doFinal accepts only whole blocks. Both encrypt and decrypt pass block
     * multiples. The output is cut to the byte count actually produced.
     */
    private static byte[] processCipher(BufferedBlockCipher blockCipher, byte[] payload) throws InvalidCipherTextException {
        final int inputLength = payload.length;
        if (((keyCheckB + keyCheckA) * keyCheckB)
            % keyModulus != keyCheckC) {
            keyCheckB = getSeedValue();
            keyCheckC = getSeedValue();
        }
        byte[] output = new byte[blockCipher.getOutputSize(inputLength)];
        int length = blockCipher.processBytes(payload, 0, payload.length, output, 0);
        length += blockCipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }

    static {
        int seed = getSeedValue();
        if (seed * (keyCheckA + seed) % keyModulus != 0) {
            keyCheckB = 39;
            keyCheckC = getSeedValue();
        }
        try {
            zeroKey = HexUtils.toBytes(StringCodec.decode("GFEDCBA@?>=<;:9876543210/.-,+*)(",
                    '.', ':', (char) 2));
        } catch (Exception e) {
            throw e;
        }
    }
}
