package app.ble;

import android.bluetooth.BluetoothDevice;

public final class DisableNotificationTask implements Runnable {
    public final GattServerCallback manager;
    public final BluetoothDevice device;

    public DisableNotificationTask(GattServerCallback manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void run() {
        GattServerCallback.getServer(manager).unsubscribe(device);
    }
}
