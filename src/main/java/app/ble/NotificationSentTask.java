package app.ble;

import android.bluetooth.BluetoothDevice;

/** A notification went out: the next fragment, if any, follows it. */
public final class NotificationSentTask implements Runnable {
    public final GattServerCallback manager;
    public final int status;
    public final BluetoothDevice device;

    public NotificationSentTask(GattServerCallback manager, int status, BluetoothDevice device) {
        this.manager = manager;
        this.status = status;
        this.device = device;
    }

    @Override
    public final void run() {
        GattServerCallback.getServer(manager).onNotificationSent(device);
    }
}
