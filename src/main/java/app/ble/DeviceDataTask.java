/*
 * Runnable that, when run, passes bytes received from a device to the server returned by
 * GattServerCallback.getServer. The array is stored by reference, not copied.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public final class DeviceDataTask implements Runnable {
    public final GattServerCallback manager;
    public final BluetoothDevice device;
    public final byte[] data;

    public DeviceDataTask(GattServerCallback manager, BluetoothDevice device, byte[] data) {
        this.manager = manager;
        this.device = device;
        this.data = data;
    }

    @Override
    public final void run() {
        GattServerCallback.getServer(manager).receiveData(device, data);
    }
}
