package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** A {@link SymmetricKey} on Bouncy Castle's engines. */
public class SymmetricKeyBc implements SymmetricKey {
    private final EncryptionAlgorithm algorithm;
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = ArrayUtils.copy(key);
    }

    @Override
    public EncryptionAlgorithm encryptionAlgorithm() {
        return algorithm;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean pad) {
        return cipher(true, data, iv, pad);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean pad) {
        return cipher(false, data, iv, pad);
    }

    @Override
    public byte[] cmac(byte[] data) {
        CMac mac = new CMac(engine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private byte[] cipher(boolean encrypt, byte[] data, byte[] iv, boolean pad) {
        BlockCipher cbc = CBCBlockCipher.newInstance(engine());
        BufferedBlockCipher cipher = pad
                ? new PaddedBufferedBlockCipher(cbc, new ISO7816d4Padding())
                : new BufferedBlockCipher(cbc);
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new SeosException("Cipher failed", e);
        }
        return java.util.Arrays.copyOf(out, length);
    }

    private BlockCipher engine() {
        return AESEngine.newInstance();
    }
}
