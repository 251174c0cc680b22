/*
 * Exception holding a status word, passed unchanged to ApduError, with a static helper that raises
 * it and six named small codes.
 */
package app.ble;

public class StatusException extends ApduError {
    public static final short CODE_1 = 0x01;
    public static final short CODE_2 = 0x02;
    public static final short CODE_3 = 0x03;
    public static final short CODE_4 = 0x04;
    public static final short CODE_5 = 0x05;
    public static final short CODE_6 = 0x06;

    public StatusException(final short statusWord) {
        super(statusWord);
    }

    /**
     * Always throws a new instance and never returns normally.
     */
    public static void throwStatus(final short statusWord) throws StatusException {
        throw new StatusException(statusWord);
    }
}
