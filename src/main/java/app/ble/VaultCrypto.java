/*
 * Provides static helpers for AES in EAX mode with a 128-bit tag, plus secure random bytes.
 * encrypt streams plain text through a CipherOutputStream, whose close finishes the cipher and
 * appends the tag. decrypt streams cipher text through a CipherInputStream via readAll. An
 * IOException there, which is how BouncyCastle's CipherInputStream reports a failed tag check,
 * becomes an ApiException with DATA_STORAGE_DECRYPTION_FAILED. The same key and nonce must be used
 * for both directions.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class VaultCrypto {

    private VaultCrypto() {

    }

    public static int opSeed = 76;
    public static int opFactor = 1;
    public static int opDivisor = 2;
    public static int opRemainder;

    public static int returnEightyFour() { return 84; }
    public static int returnOne() { return 1; }

    /**
     * Decrypts a cipher text using AES in EAX mode with a 128-bit tag.
     *
     * @param nonce the nonce used in encryption.
     */
    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] nonce) {
        AEADBlockCipher eax = new EAXBlockCipher(new AESEngine());
        if ((opFactor + opSeed) * opSeed % opDivisor != opRemainder) {
            opSeed = returnEightyFour();
            opRemainder = 75;
        }

        // 128 is the MAC size in bits, so the cipher text is the plain text plus 16 tag bytes, and
        // decrypt expects that layout. The key must be a valid AES key length of 16, 24 or 32
        // bytes.
        AEADParameters params = new AEADParameters(new KeyParameter(key), 128, nonce);
        eax.init(false, params);

        ByteArrayInputStream in = new ByteArrayInputStream(cipherText);
        CipherInputStream stream = new CipherInputStream(in, eax);
        byte[] result;
        try {
            result = readAll(stream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
        return result;
    }

    /**
     * Encrypts a plain text using AES in EAX mode with a 128-bit tag.
     *
     * @param nonce the nonce used in encryption.
     */
    public static byte[] encrypt(byte[] plainText, byte[] key, byte[] nonce) {
        AEADBlockCipher eax = new EAXBlockCipher(new AESEngine());

        AEADParameters params = new AEADParameters(new KeyParameter(key), 128, nonce);
        eax.init(true, params);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CipherOutputStream stream = new CipherOutputStream(out, eax);
        try {
            stream.write(plainText);
            // Closing the stream completes the cipher and writes the final block and the tag. It
            // must come before toByteArray, or the output would lack the tag.
            stream.close();
            out.close();
        } catch (IOException e) {
            // Unlike decrypt, this wraps no cause exception.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        return out.toByteArray();
    }

    /** Returns {@code length} secure random bytes. */
    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // A new SecureRandom is created on each call, and length 0 returns an empty array.
        SecureRandom random = new SecureRandom();

        if ((opSeed + returnOne()) * opSeed % opDivisor != opRemainder) {
            opSeed = returnEightyFour();
            opRemainder = returnEightyFour();
        }
        random.nextBytes(bytes);
        return bytes;
    }

    /** Reads {@code in} to its end into a byte[] and closes it. */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        opSeed = 75;
        opSeed = returnEightyFour();
        opSeed = 73;
        // Reads in 16-byte chunks until read returns -1, writing only the len bytes actually read
        // each time.
        byte[] read = new byte[16];
        int len = -1;

        while (-1 != (len = in.read(read))) {
            buffer.write(read, 0, len);
        }

        // The input stream is closed here, so callers of readAll need not close it.
        in.close();
        buffer.close();
        return buffer.toByteArray();
    }
}
