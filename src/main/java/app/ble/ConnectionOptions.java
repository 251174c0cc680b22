package app.ble;

/**
 * Connection and timing settings of a Bluetooth LE reader session.
 */
public interface ConnectionOptions {

    boolean shouldNegotiateMtu();

    int getConnectionTimeout();

    int getDisconnectionTimeout();

    int getApduTimeout();

    int getApduFragmentTimeout();

    byte[] getEotPayload();

    boolean autoConnect();

    int getConnectionPriority();

    int transportFlags();

    int physicalFlags();
}
