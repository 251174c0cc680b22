/*
 * Declares what a connection supplies to event handling: a logger, a bus and a label, plus opened,
 * closed and status event objects.
 */
package app.ble

import com.assaabloy.seos.access.apdu.StatusWord

import org.slf4j.Logger

internal interface ConnectionContext {

    fun handleEvent(event: ServerEvent)

    fun statusEvent(word: StatusWord) : Any?
        = null

    fun openedEvent(): Any

    val logger: Logger?

    val eventBus: EventBus

    val label: String

    fun closedEvent(): Any
}
