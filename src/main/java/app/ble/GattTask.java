/*
 * Runnable base that runs execute on a fixed BluetoothGatt. A ProtocolException is routed to the
 * error handler with that gatt, while other exceptions propagate out of run.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

public abstract class GattTask implements Runnable {

    private final BluetoothGatt gatt;
    private final GattErrorHandler errorHandler;

    public GattTask(BluetoothGatt gatt, GattErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        try {
            execute(gatt);
        } catch (ProtocolException error) {
            errorHandler.onGattError(gatt, error);
        }
    }

    public abstract void execute(BluetoothGatt gatt) throws ProtocolException;
}
