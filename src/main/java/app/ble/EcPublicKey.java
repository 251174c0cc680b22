package app.ble;

/** An EC public key of the card runtime. */
public interface EcPublicKey extends AsymmetricPublicKey {

    short readPublicKey(byte[] buf, short off) throws ApduException;

    void appendKeyData(byte[] src, short off, short len) throws ApduException;
}
