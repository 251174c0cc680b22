package app.ble;

import android.bluetooth.BluetoothDevice;

public final class MtuChangedTask implements Runnable {
    public final GattServerCallback manager;
    public final int mtu;
    public final BluetoothDevice device;

    public MtuChangedTask(GattServerCallback manager, int mtu, BluetoothDevice device) {
        this.manager = manager;
        this.mtu = mtu;
        this.device = device;
    }

    @Override
    public final void run() {
        GattServerCallback.getServer(manager).onMtuChanged(device, mtu);
    }
}
