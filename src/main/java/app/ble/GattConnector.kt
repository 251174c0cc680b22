/*
 * Opens a GATT client connection using the options' auto-connect flag, then invokes a method
 * looked up by reflection on the returned BluetoothGatt. The connection-priority hook does
 * nothing, and handleServices always reports false.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GattConnector(
    context: Context,
    taskQueue: TaskQueue,
    uuidPairs: Map<Int, UuidPair>,
    sessionListener: SessionListener,
    options: ConnectionOptions,
    priority: ConnectionOptions.ConnectionPriority,
) : BaseGattSession(context, taskQueue, uuidPairs, sessionListener, options, priority) {

    private val logger: Logger = LoggerFactory.getLogger(GattConnector::class.java)!!

    /**
     * Looks up a public no-argument method by its decoded name on the handle's runtime class. Any
     * exception, including a missing method, is swallowed, so connect still returns the handle.
     */
    private fun clearGattCache(gatt: BluetoothGatt) {

        try {
            val refreshMethod =
                gatt.javaClass.getMethod(StringCodec.decodeShort(" \u0012\u0012\u001d\u000f\u001c\u0010", '\u00d1', '\u0002'))
            refreshMethod.invoke(gatt)
        } catch (e: Exception) {
        }

    }

    override fun applyConnectionPriority(gatt: BluetoothGatt, stat: Int) {}

    override fun applyMtu(i: Int) {
        StringCodec.decodeShort("", '\u008e', '\u0004') + i + ')'
    }

    override fun handleServices(gatt: BluetoothGatt): Boolean {
        return false
    }

    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? {
        // The reflective call runs straight after connectGatt, on the handle that connectGatt
        // returned.
        val gatt = device.connectGatt(applicationContext, options.autoConnect(), callback)
        clearGattCache(gatt)
        return gatt
    }
}
