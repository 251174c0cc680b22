package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/**
 * Opens a listed reader: connects the GATT client session to it with the session handler made for the opening.
 */
class ReaderOpeningHandler(
    private val readerFactory: ReaderFactory,
    private val gattSession: BaseGattSession,
    private val sessionHandlers: (OpeningTriggerAction) -> SessionHandler?
) {

    fun open(reader: Reader, openingType: OpeningType) {
        openWithAction(OpeningTriggerAction.openReader(reader, openingType))
    }

    private fun openWithAction(action: OpeningTriggerAction): Boolean {
        val device = readerFactory.findByAddress(action.reader().address()) ?: return false
        val handler = sessionHandlers(action) ?: return false
        return gattSession.connect(device, handler)
    }

    private fun isOpened(reader: Reader): Boolean =
        gattSession.isActive() && gattSession.trackedDevice?.address() == reader.address()

    companion object {
        @JvmStatic
        fun isOpened(handler: ReaderOpeningHandler, reader: Reader): Boolean = handler.isOpened(reader)

        @JvmStatic
        fun openWithAction(handler: ReaderOpeningHandler, action: OpeningTriggerAction): Boolean = handler.openWithAction(action)
    }
}
