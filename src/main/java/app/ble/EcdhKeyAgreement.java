/*
 * Derives an ECDH shared secret from a local EC private key and an encoded peer point, using
 * Bouncy Castle. The constructor picks the agreement by code, and initKey binds the private key.
 * deriveSecret needs initKey to have been called first. It writes either the raw fixed-length
 * secret or its 20-byte SHA-1 hash.
 */
package app.ble;

import java.math.BigInteger;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class EcdhKeyAgreement extends KeyAgreementBase {

    private EcKeyCipher privateKey;
    private boolean rawSecret = false;
    private byte type;
    private BasicAgreement agreement;
    private SHA1Digest kdf;

    public EcdhKeyAgreement(byte algorithm) {
        type = algorithm;

        // Code 2 uses cofactor ECDH, code 3 plain ECDH with the raw secret, and code 1 plain ECDH
        // hashed by SHA-1. Any other code raises reason 0x03.
        if (algorithm == 2) {
            agreement = new ECDHCBasicAgreement();
        } else if (algorithm == 3) {
            rawSecret = true;
            agreement = new ECDHBasicAgreement();
        } else if (algorithm == 1) {
            agreement = new ECDHBasicAgreement();
        } else {
            ApduException.throwException((short)0x03);
        }

        kdf = new SHA1Digest();
    }

    @Override
    public void initKey(AsymmetricPrivateKey key) throws ApduException {

        // A null key raises reason 0x2, and a key that is not an EcKeyCipher raises reason 0x1.
        if (key == null) {
            ApduException.throwException((short)0x2);
        }

        if (!(key instanceof EcKeyCipher)) {
            ApduException.throwException((short)0x1);
        }

        EcKeyCipher ecKey = (EcKeyCipher)key;
        agreement.init(ecKey.getKeyParameters());

        privateKey = ecKey;
    }

    @Override
    public short deriveSecret(byte[] peerPublicValue, short peerPublicValueOff, short peerPublicValueLen, byte[] secret,
                           short secretOffset) throws ApduException {

        // Copies the peer bytes into an exactly sized array, because decodePoint reads the whole
        // array as one encoded point on the private key's curve.
        byte[] pointdata = new byte[peerPublicValueLen];
        ArrayOps.copy(peerPublicValue, peerPublicValueOff, pointdata, (short)0, peerPublicValueLen);
        ECDomainParameters dp = ((ECPrivateKeyParameters)privateKey.getKeyParameters()).getParameters();
        ECCurve curve = dp.getCurve();
        ECPoint point = curve.decodePoint(pointdata);
        ECPublicKeyParameters peerKeyParameters = new ECPublicKeyParameters(point,
                ((ECPrivateKeyParameters)privateKey.getKeyParameters()).getParameters());
        BigInteger secretBigInt = agreement.calculateAgreement(peerKeyParameters);

        // Pads the secret to the field size in bytes, keeping leading zeros; a 256-bit field gives
        // (256+7)/8 = 32 bytes.
        byte[] secretBytes = BigIntegers.asUnsignedByteArray((curve.getFieldSize() + 7) / 8, secretBigInt);

        if (!rawSecret) {
            // SHA1Digest.doFinal resets the digest, so each call hashes only this secret.
            kdf.update(secretBytes, (short)0, (short)secretBytes.length);
            secretBytes = new byte[20];
            kdf.doFinal(secretBytes, (short)0);
        }

        ArrayOps.copy(secretBytes, (short)0, secret, secretOffset, (short)secretBytes.length);

        return (short)secretBytes.length;
    }

    @Override
    public byte getType() {
        return type;
    }
}
