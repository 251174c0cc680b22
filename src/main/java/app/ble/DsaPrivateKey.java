package app.ble;

/** A DSA private key of the card runtime. */
public interface DsaPrivateKey extends DsaKey, AsymmetricPrivateKey {

    void update(byte[] buffer, short offset, short length) throws ApduException;

    short sign(byte[] buffer, short offset);
}
