/*
 * Declares an abstract cipher that encrypts or decrypts a region of a byte array, plus a static
 * factory that turns a backend type byte into a concrete channel.
 */
package app.ble;

public abstract class CryptoChannel {

    public static final byte TYPE_PLAIN = 0x1;
    public static final byte TYPE_SECURE = 0x2;

    public abstract void encrypt(byte[] buffer, short offset, short length);

    public abstract void decrypt(byte[] buffer, short offset, short length) throws ApduException;

    public static final CryptoChannel createFor(final byte backendType) throws ApduException {
        CryptoChannel selected = null;

        switch (backendType) {
            case CryptoChannel.TYPE_SECURE:
                selected = new RandomSource();
                break;

            case CryptoChannel.TYPE_PLAIN:
                selected = new SeedableRandom();
                break;

            default:
                // Unknown type bytes are passed to ApduException.throwException with reason 3; if
                // that call returned, null would be returned.
                ApduException.throwException((short) 3);
        }

        return selected;
    }
}
