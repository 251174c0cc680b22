package app.ble;

/** A block cipher that {@link ByteUtils2} runs over a buffer. */
public interface BlockCipher2 {

    short update(byte[] in, short inOff, short inLen, byte[] out, short outOff);

    short doFinal(byte[] in, short inOff, short inLen, byte[] out, short outOff);
}
