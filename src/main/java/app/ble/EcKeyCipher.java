package app.ble;

import java.math.BigInteger;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * An EC private key whose private value is held in a key buffer.
 */
public class EcKeyCipher extends AbstractEcKeyParams implements EcPrivateKey {

    /**
     * Holds the private value d. The parent keeps the rest of the key state.
     */
    public KeyBuffer engine = new KeyBuffer();

    /**
     * @param keyType the key type.
     * @param bitSize the private key size.
     */
    public EcKeyCipher(byte keyType, short bitSize) {
        super(keyType, bitSize);
    }


    /**
     * Creates the key from the given private key parameters.
     *
     * @param params the private key parameters.
     */
    public EcKeyCipher(ECPrivateKeyParameters params) {
        super(params);
        // Field initializers run after super returns, so engine already exists here.
        init(params);
    }


    /**
     * Reconstruct private key from the buffer
     * @return Return CipherParameters or private key
     * @throws ApduException
     */
    @Override
    public CipherParameters getKeyParameters() {
        // The key is rebuilt only after both the parent state and d are present. Otherwise code 2
        // is reported through ApduException.
        if (!isInitialized()) {
            ApduException.throwException((short) 2);
        }

        BigInteger d = engine.toBigInteger();

        return new ECPrivateKeyParameters(d, toDomainParameters());
    }

    // -----------------------------------------------------
    // Send & receive operations
    // -----------------------------------------------------

    @Override
    public short receive(byte[] outBuffer, short outOffset) throws ApduException {
        return engine.copyTo(outBuffer, outOffset);
    }


    @Override
    public void send(byte[] inBuffer, short inOffset, short length) throws ApduException {
        engine.storeBytes(inBuffer, inOffset, length);
    }


    // -----------------------------------------------------
    //       Conditional output operations
    // -----------------------------------------------------

    @Override
    public boolean isInitialized() {
        // Requires both the parent's isComplete and a ready private value.
        return isComplete() && engine.isReady();
    }


    // -----------------------------------------------------
    //             Cleanup methods
    // -----------------------------------------------------

    @Override
    public void reset() {
        super.reset();
        // Clears the parent state first, then the private value.
        engine.clearValue();
    }



    @Override
    public void init(CipherParameters cipherParameters) {
        // Any other parameter type fails here with ClassCastException.
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) cipherParameters;
        engine.setBigInteger(key.getD());
    }
}
