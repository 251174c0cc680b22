/*
 * Receives GATT server callbacks from the Bluetooth stack and turns each connection, write, MTU
 * and notification event into a task posted on the TaskQueue. Requests that need a response are
 * answered directly with GATT_SUCCESS. The queue is held weakly, so once it is collected, events
 * are dropped silently. Until setServer is called, sendResponse does nothing. Service-added
 * results go straight to the optional listener rather than through the queue.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService

import java.lang.ref.WeakReference
import java.util.Arrays

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class GattServerCallback(
        dispatcher: TaskQueue,
        private val server: BleGattServer,
        private val serviceAddedListener: ((Int, BluetoothGattService) -> Unit)? = null
) : GattServerHandler() {

    private val logger: Logger = LoggerFactory.getLogger(GattServerCallback::class.java)!!
    private val dispatcherRef = WeakReference(dispatcher)
    private var gattServer: BluetoothGattServer? = null

    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        // Echoes the request's value back at offset 0 with success status; a null server makes
        // this a no-op.
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
    }

    fun setServer(server: BluetoothGattServer) {
        gattServer = server
    }

    override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        dispatcherRef.get()?.post(DeviceDataTask(this, device, value))
        if (responseNeeded) {
            sendResponse(device, requestId, value)
        }
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        dispatcherRef.get()?.post(ConnectionStateTask(this, newState, device))
    }

    override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)

        // Only the exact enable or disable notification byte values post a task. Any other value,
        // such as ENABLE_INDICATION_VALUE, posts nothing.
        when {
            Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value) -> {
                StringBuilder(StringCodec.decodeShort("", '\u00f8', '\u0005')).append(device)
                dispatcherRef.get()?.post(EnableNotificationTask(this, device, descriptor))
            }
            Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value) -> {
                StringBuilder(StringCodec.decodeShort("", '\u00d5', '\u0000')).append(device)
                dispatcherRef.get()?.post(DisableNotificationTask(this, device))
            }
        }

        if (responseNeeded) {
            // The descriptor stores the written value only when a response is needed, and the
            // value is then echoed back. Values matching neither notification constant are still
            // stored and acknowledged.
            descriptor.value = value
            sendResponse(device, requestId, value)
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        // Unlike the other handlers, this one does not call the superclass method first.
        dispatcherRef.get()?.post(MtuChangedTask(this, mtu, device))
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        dispatcherRef.get()?.post(NotificationSentTask(this, status, device))
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        serviceAddedListener?.invoke(status, service)
    }

    companion object {
        /**
         * Gives callers the BleGattServer passed at construction, which has no other accessor.
         */
        @JvmStatic fun getServer(callback: GattServerCallback): BleGattServer = callback.server
    }
}
