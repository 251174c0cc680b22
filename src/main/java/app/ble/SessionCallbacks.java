package app.ble;

/**
 * Told by a BleSession of its fragments, of the reader's end of transmission and of its timeouts.
 */
public interface SessionCallbacks {

    void onSessionTimeout(TimeoutReason reason, long durationMs);

    void onFragmentReceived(byte[] fragment);

    void onEot(byte[] eotData);

    void onSendingFragment(byte[] fragment);
}
