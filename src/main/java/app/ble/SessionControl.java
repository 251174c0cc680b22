package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * The key vault's say over reader sessions: whether a connecting reader may have one, and its end.
 */
public interface SessionControl {

    boolean accepts(BleDevice device);

    void disconnect(Device device);
}
