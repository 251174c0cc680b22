/*
 * Base type for cipher codecs identified by a one-byte suite id, with a factory that picks the
 * concrete codec from that id. Callers get an instance from create and then use the abstract
 * write, encode, decode and read methods, which take a Key plus byte arrays with short offsets and
 * lengths. Each of these methods declares ApduException.
 */
package app.ble;

public abstract class CipherBase {

    /**
     * TYPE_1_B has the same value as TYPE_1, and TYPE_2_B the same as TYPE_2, so a switch can list
     * only one constant from each pair as a case label.
     */
    public final static byte TYPE_1 = (byte) 1;
    public final static byte TYPE_1_B = (byte) 1;

    public final static byte TYPE_2 = (byte) 2;
    public final static byte TYPE_2_B = (byte) 2;

    public final static byte TYPE_3 = (byte) 3;
    public final static byte TYPE_4 = (byte) 4;
    public final static byte TYPE_5 = (byte) 5;
    public final static byte TYPE_6 = (byte) 6;
    public final static byte TYPE_7 = (byte) 7;
    public final static byte TYPE_8 = (byte) 8;
    public final static byte TYPE_9 = (byte) 9;
    public final static byte TYPE_10 = (byte) 10;
    public final static byte TYPE_11 = (byte) 11;
    public final static byte TYPE_12 = (byte) 12;
    public final static byte TYPE_13 = (byte) 13;
    public final static byte TYPE_14 = (byte) 14;
    public final static byte TYPE_15 = (byte) 15;

    /**
     * Suite ids 1 to 8, 13 and 14 give a BlockCipherEngine, while 9 to 12 and 15 give an
     * RsaCipher. For example, suite 10 yields an RsaCipher.
     */
    public final static CipherBase create(final byte suite, final boolean encrypt) throws ApduException {

        final CipherBase codec;
        switch (suite) {

            case TYPE_1:
            case TYPE_2:
            case TYPE_3:
            case TYPE_4:
            case TYPE_5:
            case TYPE_6:
            case TYPE_7:
            case TYPE_8:
            case TYPE_13:
            case TYPE_14:

                codec = new BlockCipherEngine(
                        suite
                );

                break;

            case TYPE_9:
            case TYPE_10:
            case TYPE_11:
            case TYPE_12:
            case TYPE_15:

                codec = new RsaCipher(
                        suite
                );

                break;

            default:
                // Assigning null leaves codec definitely assigned on this path, and reason code 3
                // is passed to ApduException.throwException.
                codec = null;
                ApduException.throwException(
                        (short) 3);
                break;

        }

        return codec;
    }

    public abstract byte getType();

    public abstract void write(
            final Key mac,
            final byte type,
            final byte[] resp,
            final short respOff,
            final short respLen)
            throws ApduException;

    /**
     * The offsets and lengths are Java shorts, so any position or size passed through them is
     * limited to 32767.
     */
    public abstract short encode(
            final byte[] vkEnc,
            final short vkOff,
            final short vkLen,
            final byte[] resp,
            final short off)
            throws ApduException;

    public abstract short decode(
            final byte[] var,
            final short varOff,
            final short varLen,
            final byte[] dec,
            final short decOff)
            throws ApduException;

    public abstract void read(
            final Key mac,
            final byte type)
            throws ApduException;

}
