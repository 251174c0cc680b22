package app.ble;

import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Told when a reader is first seen, seen again, or expires.
 */
public interface Scheduler {
    void onNewDevice(Reader reader);

    void onDeviceUpdated(Reader reader);

    void onEntryUpdated(Reader reader);
}
