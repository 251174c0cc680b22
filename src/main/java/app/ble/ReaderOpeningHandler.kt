package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/**
 * Opens a listed reader: connects the GATT client session to it with the session handler made for the opening.
 * [DisconnectTask] takes the opening's connection down again.
 */
class ReaderOpeningHandler(
    private val readerFactory: ReaderFactory,
    private val gattSession: BaseGattSession,
    private val scanner: ScannerControl,
    private val sessionHandlers: (OpeningTriggerAction) -> SessionHandler?
) {
    private val state = ConnectionState()
    private var closing = false

    /** Run after a teardown in place of the completion it was given; none unless the owner sets one. */
    var onDisconnected: (() -> Unit)? = null

    fun getState() = state

    fun open(reader: Reader, openingType: OpeningType) {
        openWithAction(OpeningTriggerAction.openReader(reader, openingType))
    }

    private fun openWithAction(action: OpeningTriggerAction): Boolean {
        val device = readerFactory.findByAddress(action.reader().address()) ?: return false
        val handler = sessionHandlers(action) ?: return false
        closing = false
        return gattSession.connect(device, handler)
    }

    private fun isOpened(reader: Reader): Boolean =
        gattSession.isActive() && gattSession.trackedDevice?.address() == reader.address()

    /** The opening's connection as [DisconnectTask] takes it down: the GATT client session and the scanner. */
    inner class ConnectionState {
        fun getGatt() = gattSession

        fun getScanner() = scanner

        /** Nothing to disconnect: the link is already down (the session is over) or this opening was closed. */
        fun isValid(handler: ReaderOpeningHandler) = handler.closing || !handler.gattSession.isActive()
    }

    companion object {
        @JvmStatic
        fun isOpened(handler: ReaderOpeningHandler, reader: Reader): Boolean = handler.isOpened(reader)

        @JvmStatic
        fun openWithAction(handler: ReaderOpeningHandler, action: OpeningTriggerAction): Boolean = handler.openWithAction(action)

        @JvmStatic
        fun getSession(handler: ReaderOpeningHandler) = handler.state

        /** Releases the GATT client session: closes its handler and the client, resets its callbacks, disposes it. */
        @JvmStatic
        fun releaseResources(handler: ReaderOpeningHandler) = handler.gattSession.closeSession()

        @JvmStatic
        fun setClosing(handler: ReaderOpeningHandler, closing: Boolean) {
            handler.closing = closing
        }

        @JvmStatic
        fun notifyComplete(handler: ReaderOpeningHandler, onComplete: (() -> Unit)?) = onComplete?.invoke()

        @JvmStatic
        fun getOnDisconnected(handler: ReaderOpeningHandler) = handler.onDisconnected
    }
}
