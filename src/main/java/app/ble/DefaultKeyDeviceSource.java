package app.ble;

/**
 * Device source of the connections that have no device key: the zero key, allowed for this source only.
 */
public class DefaultKeyDeviceSource extends DeviceSource {

    @Override
    public byte[] getKey() {
        return new byte[BLOCK_SIZE];
    }

    @Override
    public void resetState() {
    }
}
