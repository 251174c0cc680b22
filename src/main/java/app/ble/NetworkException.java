package app.ble;

/**
 * A request that did not reach the server or got no answer.
 */
public class NetworkException extends Exception {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
