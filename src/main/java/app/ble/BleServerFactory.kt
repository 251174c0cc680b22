package app.ble

import android.content.Context

/**
 * Makes the GATT server that readers connect to.
 */
open class BleServerFactory {

    open fun createServer(
        taskQueue: TaskQueue,
        context: Context,
        sessionListener: SessionListener2,
        settings: ReaderSettings
    ): BleServerBase = BleGattServer(taskQueue, context, sessionListener, settings)
}
