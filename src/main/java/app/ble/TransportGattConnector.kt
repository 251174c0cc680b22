/*
 * Opens client connections like its parent, but lets the options choose the Bluetooth transport.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

open class TransportGattConnector(
    context: Context,
    taskQueue: TaskQueue,
    uuidPairs: Map<Int, UuidPair>,
    sessionListener: SessionListener,
    options: ConnectionOptions,
    priority: ConnectionOptions.ConnectionPriority,
) : GattClientConnection(context, taskQueue, uuidPairs, sessionListener, options, priority) {

    /**
     * Uses the four-argument connectGatt overload, available from API 23, which takes a transport
     * value, here options.transportFlags().
     */
    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? =
        device.connectGatt(
            applicationContext,
            options.autoConnect(),
            callback,
            options.transportFlags()
        )
}
