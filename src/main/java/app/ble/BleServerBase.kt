package app.ble

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * A GATT server the readers connect to, run on one task queue.
 */
abstract class BleServerBase(
    private val taskQueue: TaskQueue,
    private val context: Context,
    private val sessionListener: SessionListener2,
    private val readerSettings: ReaderSettings,
) {

    fun sessionListener(): SessionListener2 = sessionListener

    fun readerSettings(): ReaderSettings = readerSettings

    fun taskQueue(): TaskQueue = taskQueue

    fun context(): Context = context

    fun bluetoothManager(): BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    abstract fun timeoutConnection(deliveryTimeout: Boolean)

    abstract fun close(): Boolean

    abstract fun startServer(): Boolean

    abstract fun notifyCharacteristic(connectedDevice: String, data: ByteArray): Boolean

    fun start(): Boolean = startServer()

    /** Closes the server and opens it again. */
    fun reset() {
        close()
        startServer()
    }

    /** Inactive: the current reader's connection is dropped, after the task that asked for it. */
    fun setActive(active: Boolean) {
        if (!active) {
            taskQueue.post(Runnable { timeoutConnection(false) })
        }
    }

    fun stopAdvertising() {
        close()
    }
}
