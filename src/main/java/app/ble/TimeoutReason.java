package app.ble;

/**
 * Which of the session's timers ran out.
 */
public enum TimeoutReason {
    CONNECTION("no data from the reader after connecting"),
    SESSION("session not finished in time"),
    APDU("no next command from the reader"),
    FRAGMENT("no next fragment from the reader");

    public final String message;

    TimeoutReason(String message) {
        this.message = message;
    }
}
