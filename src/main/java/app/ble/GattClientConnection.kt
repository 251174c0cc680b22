/*
 * Supplies the platform steps for a GATT session: it opens the connection with the configured
 * auto-connect flag, asks for a larger MTU once services are handled, and passes MTU and priority
 * changes on. Each request first records a matching SessionState through setState.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.LoggerFactory

open class GattClientConnection(
    context: Context,
    taskQueue: TaskQueue,
    connections: Map<Int, UuidPair>,
    sessionListener: SessionListener,
    connectionOptions: ConnectionOptions,
    connectionPriority: ConnectionOptions.ConnectionPriority
) : GattConnector(
    context,
    taskQueue,
    connections,
    sessionListener,
    connectionOptions,
    connectionPriority
) {
    private val logger = LoggerFactory.getLogger(GattClientConnection::class.java)

    override fun applyMtu(newState: Int) {
        // The property is read once, so the null check and the call see the same handler. With no
        // handler set, the MTU change is dropped.
        val sessionHandler = sessionHandler
        sessionHandler?.onMtuChanged(newState)
    }

    override fun applyConnectionPriority(gatt: BluetoothGatt, requestedConnectionPriority: Int) {
        if (requestedConnectionPriority == -1) {
            // No connection priority to request
            return
        }

        GattErrors.connectionPriorityToString(requestedConnectionPriority)
        // The state is recorded before the request is sent.
        setState(SessionState.REQUEST_CONNECTION_PRIORITY)
        gatt.requestConnectionPriority(requestedConnectionPriority)
    }

    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? {
        return device.connectGatt(context(), connectionOptions().autoConnect(), callback)
    }

    override fun handleServices(gatt: BluetoothGatt): Boolean {
        if (connectionOptions().shouldNegotiateMtu()) {
            // MTU negotiation:
            setState(SessionState.REQUESTING_MTU_UPDATE)

                // Returns whether the platform accepted the MTU request.
                return gatt.requestMtu(517)

        }
        // Tells the caller that no MTU request is pending.
        return false
    }
}
