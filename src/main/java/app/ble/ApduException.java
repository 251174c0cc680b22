package app.ble;

/**
 * Error of a crypto object: 1 illegal value, 2 key not initialised, 3 no such algorithm,
 * 4 not initialised, 5 illegal use.
 */
public class ApduException extends ApduError {

    public ApduException(short reason) {
        super(reason);
    }

    public static void throwException(short reason) throws ApduException {
        throw new ApduException(reason);
    }
}
