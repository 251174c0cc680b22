package app.ble;

/**
 * Error of the runtime state: 1 already in progress, 2 not in progress.
 */
public class StateException extends ApduError {

    public StateException(short reason) {
        super(reason);
    }

    public static void throwException(short reason) throws StateException {
        throw new StateException(reason);
    }
}
