/*
 * Runnable that carries one connection-state change for a device and applies it to the server
 * returned by GattServerCallback.getServer.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public final class ConnectionStateTask implements Runnable {
    public final GattServerCallback manager;
    public final int state;
    public final BluetoothDevice device;

    public ConnectionStateTask(GattServerCallback manager, int state, BluetoothDevice device) {
        this.manager = manager;
        this.state = state;
        this.device = device;
    }

    @Override
    public final void run() {
        int state = this.state;
        // Only STATE_DISCONNECTED and STATE_CONNECTED cause a call. Any other state value, such as
        // connecting or disconnecting, does nothing.
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                GattServerCallback.getServer(manager).connect(device);
            }
        } else {
            GattServerCallback.getServer(manager).disconnect(device);
        }
    }
}
