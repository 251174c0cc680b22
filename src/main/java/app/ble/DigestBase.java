package app.ble;

/**
 * Base of the message digests of the card runtime.
 */
public abstract class DigestBase {

    public abstract void updateData(byte[] data, short inOff, short inLen);

    public abstract short processBlock(byte[] data, short inOff, short inLen, byte[] output, short outOff);

    public abstract byte getMode();

    public abstract byte getKeyLength();

    public abstract void resetState();
}
