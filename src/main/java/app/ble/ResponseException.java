package app.ble;

/**
 * Thrown by an applet to end a command with the given status word.
 */
public class ResponseException extends ApduError {

    public ResponseException(short statusWord) {
        super(statusWord);
    }

    public static void throwError(short statusWord) throws ResponseException {
        throw new ResponseException(statusWord);
    }

    public short getCode() {
        return getReason();
    }
}
