package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * Utility methods for device.
 */
public final class DeviceUtils {

    /**
     * Returns the device address, or a fallback value when it is unavailable.
     */
    public static final String addressOf(Device device) {
        String address;
        if (device != null) {
            address = device.address();
            if (address != null) {
                return address;
            }
        }
        address = StringCodec.decode("\u000e\u0006\u0002\u0004\u0004\u000b\u0001", '}', '6', '\u0001');
        return address;
    }
}
