package app.ble;

/**
 * Keeps the vault of the connections that {@link SecureElementConnections} creates, in memory for as
 * long as the process runs, so that a new connection finds the data of the last one closed.
 */
public class ConnectionPolicy implements StorageBackend {

    private static volatile byte[][] vault;

    @Override
    public void beginWrite() {
        vault = null;
    }

    @Override
    public boolean commitData(byte[][] buffers) {
        vault = buffers;
        return true;
    }

    @Override
    public LoadResult getState() {
        return new LoadResult(vault, null);
    }
}
