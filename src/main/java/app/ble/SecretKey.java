package app.ble;

/** A symmetric key whose bytes are set and read in place. */
public interface SecretKey extends Key {

    void write(byte[] src, short srcOff) throws ApduException;

    byte readByte(byte[] dest, short offset);
}
