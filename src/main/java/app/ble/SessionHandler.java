package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * One exchange with a reader over a BLE link: takes the fragments received, hands out the fragments to send.
 */
public interface SessionHandler {

    boolean connect(Device device);

    void onDataReceived(byte[] data);

    void stopTimers();

    boolean hasPendingOutput();

    boolean isChannelOpen();

    byte[] readNextFragment();

    void onMtuChanged(int mtu);

    void close();
}
