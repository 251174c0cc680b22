package app.ble;

/**
 * Base of the key agreements of the card runtime.
 */
public abstract class KeyAgreementBase {

    public abstract void initKey(AsymmetricPrivateKey key) throws ApduException;

    public abstract short deriveSecret(byte[] publicValue, short publicValueOffset, short publicValueLength, byte[] secret,
            short secretOffset) throws ApduException;

    public abstract byte getType();
}
