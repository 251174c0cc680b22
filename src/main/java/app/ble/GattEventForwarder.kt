package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic

typealias GattCallback = BluetoothGattCallback

/**
 * The GATT client callback: hands each event to the session on its task queue, as a [GattTask] so that a
 * [ProtocolException] reaches the session's error handling.
 */
class GattEventForwarder(private val taskQueue: TaskQueue, private val session: BaseGattSession) : GattCallback() {

    private fun post(gatt: BluetoothGatt, action: (BluetoothGatt) -> Unit) {
        taskQueue.post(object : GattTask(gatt, session) {
            override fun execute(gatt: BluetoothGatt) = action(gatt)
        })
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        post(gatt) { session.onConnectionStateChanged(it, status, newState) }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
        post(gatt) { session.onServicesDiscovered(it, status) }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
        post(gatt) { session.onMtuChanged(it, mtu, status) }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        post(gatt) { session.onCharacteristicWrite(it) }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        post(gatt) { session.onDataReceived(it, value) }
    }
}
