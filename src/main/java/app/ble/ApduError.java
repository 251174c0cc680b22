package app.ble;

/**
 * Unchecked error of the card runtime, carrying a reason code.
 */
public class ApduError extends RuntimeException {

    private short reason;

    public ApduError(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
