package app.ble;

/**
 * Base of the checksum objects of the card runtime.
 */
public abstract class ChecksumBase {

    public abstract byte getTypeId();

    public abstract void setKey(byte[] buffer, short offset, short length) throws ApduException;

    public abstract void update(byte[] buffer, short offset, short length);

    public abstract short digest(byte[] buffer, short offset, short length, byte[] destBuffer, short destOffset);
}
