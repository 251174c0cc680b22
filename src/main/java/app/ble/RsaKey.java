package app.ble;

/** An RSA key: modulus and exponent. */
public interface RsaKey extends AsymmetricPrivateKey {

    void encryptInto(byte[] src, short srcOffset, short srcLength) throws ApduException;

    void decryptInto(byte[] src, short srcOffset, short srcSize) throws ApduException;

    short encryptChunk(byte[] dest, short destOffset);

    short decryptChunk(byte[] dest, short destOffset);
}
