/*
 * Runnable that, when run, wraps its reader and opening type in an openReader trigger action and
 * hands it, with the handler, to ReaderOpeningHandler.openWithAction.
 */
package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

internal class OpenReaderTask(
    private val handler: ReaderOpeningHandler,
    private val reader: Reader,
    private val type: OpeningType
) : Runnable {
    override fun run() {
        ReaderOpeningHandler.openWithAction(handler, OpeningTriggerAction.openReader(reader, type))
    }
}
