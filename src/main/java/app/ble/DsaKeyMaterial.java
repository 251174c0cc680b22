package app.ble;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;

public class DsaKeyMaterial extends CipherSpec implements DataChannel2 {

    public KeyBuffer generatorG = new KeyBuffer();
    public boolean initialized;
    public KeyBuffer primeP = new KeyBuffer();
    public KeyBuffer primeQ = new KeyBuffer();

    public DsaKeyMaterial(byte b, short s) {
        this.lengthLimit = s;
        this.modeId = b;
    }

    public DsaKeyMaterial(DSAKeyParameters dSAKeyParameters) {
        this(dSAKeyParameters.isPrivate() ? (byte) 8 : (byte) 7, (short) dSAKeyParameters.getParameters().getP().bitLength());
        init(dSAKeyParameters);
    }

    // Built-in parameter sets for 512, 768 and 1024 bit keys
    public static KeyGenerationParameters createDefaultParameters(short keySize, SecureRandom secureRandom) {
        int length;
        BigInteger p = null;
        BigInteger q;
        BigInteger g;
        BigInteger seed;
        if (keySize != 512) {
            if (keySize != 768) {
                if (keySize != 1024) {
                    ApduException.throwException((short) 1);
                    length = 0;
                    q = null;
                    g = null;
                    seed = null;
                } else {
                    length = 92;
                    p = new BigInteger("", 16);
                    q = new BigInteger("", 16);
                    g = new BigInteger("", 16);
                    seed = new BigInteger("", 16);
                }
            } else {
                length = 263;
                p = new BigInteger("", 16);
                q = new BigInteger("", 16);
                g = new BigInteger("", 16);
                seed = new BigInteger("", 16);
            }
        } else {
            length = 123;
            p = new BigInteger("", 16);
            q = new BigInteger("", 16);
            g = new BigInteger("", 16);
            seed = new BigInteger("", 16);
        }
        return new DSAKeyGenerationParameters(secureRandom, new DSAParameters(p, q, g, new DSAValidationParameters(seed.toByteArray(), length)));
    }

    @Override
    public CipherParameters getParameters2() {
        if (!hasMore()) {
            ApduException.throwException((short) 2);
        }
        return new DSAKeyParameters(this.initialized, new DSAParameters(this.primeP.toBigInteger(), this.primeQ.toBigInteger(), this.generatorG.toBigInteger()));
    }

    @Override
    public void writeBlock(byte[] bArr, short s, short s2) throws ApduException {
        this.primeP.storeBytes(bArr, s, s2);
    }

    @Override
    public void updateBlock(byte[] bArr, short s, short s2) throws ApduException {
        this.primeQ.storeBytes(bArr, s, s2);
    }

    @Override
    public KeyGenerationParameters createKeyGenerationParameters(SecureRandom secureRandom) {
        if (hasMore()) {
            return new DSAKeyGenerationParameters(secureRandom, new DSAParameters(this.primeP.toBigInteger(), this.primeQ.toBigInteger(), this.generatorG.toBigInteger()));
        }
        return createDefaultParameters(this.lengthLimit, secureRandom);
    }

    @Override
    public boolean hasMore() {
        return this.primeP.isReady() && this.primeQ.isReady() && this.generatorG.isReady();
    }

    @Override
    public short readShort(byte[] bArr, short s) {
        return this.primeP.copyTo(bArr, s);
    }

    @Override
    public void sendBlock(byte[] bArr, short s, short s2) throws ApduException {
        this.generatorG.storeBytes(bArr, s, s2);
    }

    @Override
    public void reset() {
        this.primeP.clearValue();
        this.primeQ.clearValue();
        this.generatorG.clearValue();
    }

    @Override
    public void init(CipherParameters cipherParameters) {
        KeyBuffer keyBuffer = this.primeP;
        DSAKeyParameters dSAKeyParameters = (DSAKeyParameters) cipherParameters;
        keyBuffer.setBigInteger(dSAKeyParameters.getParameters().getP());
        this.primeQ.setBigInteger(dSAKeyParameters.getParameters().getQ());
        this.generatorG.setBigInteger(dSAKeyParameters.getParameters().getG());
    }

    @Override
    public short readWord(byte[] bArr, short s) {
        return this.generatorG.copyTo(bArr, s);
    }

    @Override
    public short readStatus(byte[] bArr, short s) {
        return this.primeQ.copyTo(bArr, s);
    }
}
