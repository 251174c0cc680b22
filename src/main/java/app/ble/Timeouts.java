/*
 * Holds a twenty-second default timeout, in milliseconds, as a private constant.
 */
package app.ble;

public final class Timeouts {

    private static final long DEFAULT_TIMEOUT_MS = 20_000;

}
