package app.ble

/**
 * Runs an action of a BleReaderSession on its task queue.
 */
class FunctionTask(private val session: BleReaderSession, private val action: (() -> Unit)?) : Runnable {

    override fun run() {
        action?.invoke()
    }
}
