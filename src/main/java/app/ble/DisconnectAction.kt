/*
 * Turns a GATT server disconnect into a function that takes a string and cancels the connection to
 * the device given at construction.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer

internal class DisconnectAction(
    private val owner: BleGattServer,
    private val gattServer: BluetoothGattServer,
    private val device: BluetoothDevice,
) : (String) -> Unit {
    override fun invoke(address: String) = disconnect(address)

    private fun disconnect(address: String) {
        gattServer.cancelConnection(device)
    }
}
