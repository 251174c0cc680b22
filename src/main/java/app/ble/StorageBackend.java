package app.ble;

/** Storage of the vault data used by {@link SeosSecureElementConnection}. */
public interface StorageBackend {
    /** Called when the vault is removed, before listeners are notified. */
    void beginWrite();

    /**
     * Stores the vault buffers read when the connection is closed.
     *
     * @return true if listeners should be notified of a change.
     */
    boolean commitData(byte[][] buffers);

    /** Returns the current state of the vault, used when connecting the transport. */
    LoadResult getState();
}
