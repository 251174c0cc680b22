/*
 * Holds an EC public key as an encoded point in a KeyBuffer, while the superclass supplies the
 * curve domain. A key built from BouncyCastle parameters is stored at once in uncompressed form. A
 * sized key is filled later through appendKeyData. getKeyParameters rebuilds ECPublicKeyParameters
 * only once both domain and point are present.
 */
package app.ble;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * EC public key whose encoded point is held in a {@link KeyBuffer} and
 * yielded as {@link ECPublicKeyParameters} via {@link #getCipherParameters()}.
 *
 * @see AbstractEcKeyParams
 */
public class EcPublicKeySession
        extends AbstractEcKeyParams
        implements EcPublicKey {
    public KeyBuffer publicKeyBuffer = new KeyBuffer();

    public EcPublicKeySession(byte curveMeta, short keySize) {
        super(curveMeta, keySize);
    }

    public EcPublicKeySession(ECPublicKeyParameters key) {
        super(key);
        init(key);
    }

    @Override
    public CipherParameters getKeyParameters() {
        ECDomainParameters domain;
        if (!isInitialized()) {
            // Status 2 is thrown when the domain is incomplete or no point has been stored.
            ApduException.throwException((short) 2);
        }
        domain = toDomainParameters();
        // The point bytes are copied out in memory space 1 and decoded against the superclass's
        // curve.
        return new ECPublicKeyParameters(domain.getCurve().decodePoint(publicKeyBuffer.toBytes((byte) 1)), domain);
    }

    @Override
    public short readPublicKey(byte[] buf, short off) throws ApduException {
        // Throws status 2 if no point is stored, or status 1 if buf lacks room past off.
        return publicKeyBuffer.copyTo(buf, off);
    }

    @Override
    public boolean isInitialized() {
        return isComplete() && publicKeyBuffer.isReady();
    }

    @Override
    public void reset() {
        super.reset();
        publicKeyBuffer.clearValue();
    }

    @Override
    public void init(CipherParameters params) {
        ECPublicKeyParameters ecKey = (ECPublicKeyParameters) params;
        // getEncoded(false) yields the uncompressed point encoding.
        publicKeyBuffer.setBytes(ecKey.getQ().getEncoded(false));
    }

    @Override
    public void appendKeyData(byte[] src, short off, short len) throws ApduException {
        // Despite the name, storeBytes replaces the whole stored point, reallocating when the
        // length changes.
        publicKeyBuffer.storeBytes(src, off, len);
    }
}
