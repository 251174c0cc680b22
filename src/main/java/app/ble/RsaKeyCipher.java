package app.ble;

import java.math.BigInteger;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * An RSA private CRT key held in key buffers.
 */
public class RsaKeyCipher extends RsaCipherKey implements RsaPrivateCrtKey {

    /**
     * The five CRT components are stored separately. The key is usable only once all of them are
     * set.
     */
    public KeyBuffer pCrt = new KeyBuffer();
    public KeyBuffer qCrt = new KeyBuffer();
    public KeyBuffer dpCrt = new KeyBuffer();
    public KeyBuffer dqCrt = new KeyBuffer();
    public KeyBuffer qiCrt = new KeyBuffer();


    /**
     * Creates the key from the given private CRT key parameters.
     *
     * @param other the private key parameters.
     */
    public RsaKeyCipher(RSAPrivateCrtKeyParameters other) {
        // For a CRT key, getExponent is the private exponent, so the parent holds the modulus and
        // d.
        super(new RSAKeyParameters(true, other.getModulus(), other.getExponent()));

        // Both constructors set the same modeId.
        modeId = 6;
        init(other);
    }


    /**
     * @param bitSize the key length in bits
     */
    public RsaKeyCipher(short bitSize) {
        super(true, bitSize);

        modeId = 6;
    }



    /**
     * Method to reconstruct RSA Key parameters from buffer.
     * @return The RsaKeyParameters object
     * @throws ApduException If parameters hasn't received correctly throws an Exception
     */
    @Override
    public CipherParameters getKeyParameters() {
        // Reports code 2 unless all five CRT buffers are ready. Parent state is not checked here.
        if (!isInitialized()) {
            ApduException.throwException((short) 2);
        }
        BigInteger p    = this.pCrt.toBigInteger();
        BigInteger q    = this.qCrt.toBigInteger();
        BigInteger dp   = this.dpCrt.toBigInteger();
        BigInteger dq   = this.dqCrt.toBigInteger();
        BigInteger qi   = this.qiCrt.toBigInteger();

        // bcprov checks each CRT result with the public exponent: e = dp^-1 mod (p - 1), as e < p - 1
        return new RSAPrivateCrtKeyParameters(p.multiply(q), dp.modInverse(p.subtract(BigInteger.ONE)), null, p, q, dp, dq, qi);
    }


    // -----------------------------------------------------
    // Getters & setters
    // -----------------------------------------------------

    @Override
    public void updateP(byte[] inBuffer, short inOffset, short length) throws ApduException {
        // Each update replaces only its own component, so updates may come in any order.
        pCrt.storeBytes(inBuffer, inOffset, length);
    }

    @Override
    public void updateQ(byte[] inBuffer, short inOffset, short length) throws ApduException {
        qCrt.storeBytes(inBuffer, inOffset, length);
    }

    @Override
    public void updateDp(byte[] inBuffer, short inOffset, short length) throws ApduException {
        dpCrt.storeBytes(inBuffer, inOffset, length);
    }

    @Override
    public void updateDq(byte[] inBuffer, short inOffset, short length) throws ApduException {
        dqCrt.storeBytes(inBuffer, inOffset, length);
    }


    @Override
    public void updateQInv(byte[] inBuffer, short inOffset, short length) throws ApduException {
        qiCrt.storeBytes(inBuffer, inOffset, length);
    }


    @Override
    public short processP(byte[] outBuffer, short outOffset) {
        return pCrt.copyTo(outBuffer, outOffset);
    }

    @Override
    public short processQ(byte[] outBuffer, short outOffset) {
        return qCrt.copyTo(outBuffer, outOffset);
    }

    @Override
    public short processDp(byte[] outBuffer, short outOffset) {
        return dpCrt.copyTo(outBuffer, outOffset);
    }

    @Override
    public short processDq(byte[] outBuffer, short outOffset) {
        return dqCrt.copyTo(outBuffer, outOffset);
    }


    @Override
    public short processQInv(byte[] outBuffer, short outOffset) {
        return qiCrt.copyTo(outBuffer, outOffset);
    }


    // -----------------------------------------------------
    //       Conditional output operations
    // -----------------------------------------------------

    @Override
    public boolean isInitialized() {
        // All five must be ready. A key with only some components set is not initialized.
        return pCrt.isReady() && qCrt.isReady()
                && dpCrt.isReady() && dqCrt.isReady()
                && qiCrt.isReady();
    }


    // -----------------------------------------------------
    //             Cleanup methods
    // -----------------------------------------------------

    @Override
    public void reset() {
        super.reset();
        // The parent is reset first, then every CRT buffer is cleared.
        pCrt.clearValue();
        qCrt.clearValue();
        dpCrt.clearValue();
        dqCrt.clearValue();
        qiCrt.clearValue();
    }

    /**
     * Init the object with the given RSA private key.
     *
     * @param cipherParameters key should be imported.
     */
    @Override
    public void init(CipherParameters cipherParameters) {
        // A non-CRT key goes to the parent and leaves the CRT buffers unchanged.
        if (!(cipherParameters instanceof RSAPrivateCrtKeyParameters)) {
            super.init(cipherParameters); // the modulus and private exponent, from the parent's constructor
            return;
        }
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters ) cipherParameters;

        // Loads all five components together, so isInitialized becomes true in one call.
        pCrt.setBigInteger(key.getP());
        qCrt.setBigInteger(key.getQ());
        dpCrt.setBigInteger(key.getDP());
        dqCrt.setBigInteger(key.getDQ());
        qiCrt.setBigInteger(key.getQInv());
    }
}
