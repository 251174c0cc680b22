package app.ble;

import android.bluetooth.BluetoothGatt;

public interface GattErrorHandler {
    void onGattError(BluetoothGatt gatt, ProtocolException exception);
}
