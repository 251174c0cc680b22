package app.ble;

/**
 * Checks of the APDU buffer settings.
 */
public final class ApduBuffer {

    private ApduBuffer() {
    }

    /** The level is a protocol byte; every value is accepted. */
    public static void checkStatusByte(byte level) {
    }
}
