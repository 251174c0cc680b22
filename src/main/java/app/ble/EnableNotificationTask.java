package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

public final class EnableNotificationTask implements Runnable {
    public final GattServerCallback manager;
    public final BluetoothDevice device;
    public final BluetoothGattDescriptor descriptor;

    public EnableNotificationTask(GattServerCallback manager, BluetoothDevice device, BluetoothGattDescriptor descriptor) {
        this.manager = manager;
        this.device = device;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        GattServerCallback.getServer(manager).onSubscribe(device, descriptor);
    }
}
