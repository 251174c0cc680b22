/*
 * Opens the GATT connection through the transport-scoped connector, passing transport and PHY
 * flags from the connection options.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Transport scope GATT client connection implementation
 */
class GattConnectionAlt(
    context: Context,
    taskQueue: TaskQueue,
    connections: Map<Int, UuidPair>,
    sessionListener: SessionListener,
    connectionOptions: ConnectionOptions,
    connectionPriority: ConnectionOptions.ConnectionPriority,
) : TransportGattConnector(
    context,
    taskQueue,
    connections,
    sessionListener,
    connectionOptions,
    connectionPriority
) {
    /**
     * Uses the connectGatt overload that also takes transport and PHY flags, so both values come
     * from ConnectionOptions.
     */
    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? {
        return device.connectGatt(
            context(),
            connectionOptions().autoConnect(),
            callback,
            connectionOptions().transportFlags(),
            connectionOptions().physicalFlags()
        )
    }
}
