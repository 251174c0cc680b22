package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * One framed APDU session with a reader over Bluetooth LE.
 */
public interface SessionHandler {

    boolean hasPendingOutput();

    boolean isChannelOpen();

    boolean connect(Device device);

    void onDataReceived(byte[] data);

    byte[] readNextFragment();

    void notifyStatus(int mtu);

    void flushOutgoing();

    void close();
}
