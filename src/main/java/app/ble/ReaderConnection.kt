/*
 * Supplies a connection context for one reader, using its address as the label in opened, closed
 * and status-word connection events. Server events are handled by dispatching themselves.
 */
package app.ble

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ReaderConnection(private val address: String, override val eventBus: EventBus) :
    ConnectionContext {
    override val logger: Logger = LoggerFactory.getLogger(ReaderConnection::class.java)!!

    override val label: String
        get() = address

    /**
     * The status word is mapped to a connection info type, which is then reported under this
     * reader's label.
     */
    override fun statusEvent(word: StatusWord): NetworkConnectionEvent =
        NetworkConnectionEvent.connectionInfo(label, ReaderConnectionInfoType.fromStatusWord(word))

    override fun handleEvent(event: ServerEvent) {
        // No reader-specific handling is applied; the event's own dispatch decides what happens.
        event.dispatch()
    }

    override fun closedEvent(): NetworkConnectionEvent = NetworkConnectionEvent.connectionClosed(label)

    override fun openedEvent(): NetworkConnectionEvent = NetworkConnectionEvent.connectionOpened(label)
}
