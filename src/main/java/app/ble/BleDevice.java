package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * A reader connected to the phone's GATT server; subscribed once it enabled notifications.
 */
public class BleDevice extends Device {

    private boolean subscribed;

    public BleDevice(String address, String name) {
        super(address, name);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
