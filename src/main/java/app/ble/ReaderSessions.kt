package app.ble

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.session.ReaderSession

/**
 * Runs one reader session over a resource: the reader's commands go to the key vault's reader
 * session and its responses go back, while the connection's events are posted on its event bus.
 */
internal object ReaderSessions {

    fun runSession(mobileKeys: MobileKeys, connection: ConnectionContext, resource: SeosResource): Boolean {
        val bus = connection.eventBus
        var session: ReaderSession? = null
        try {
            resource.open()
            bus.post(connection.openedEvent())
            session = mobileKeys.openReaderSession()
            while (session.isSessionOpen) {
                val command = resource.read() ?: break
                val result = session.process(command)
                resource.write(result)
                connection.statusEvent(result.status())?.let { bus.post(it) }
            }
            return true
        } catch (e: Exception) {
            connection.logger?.warn("Reader session with {} failed", connection.label, e)
            return false
        } finally {
            session?.close()
            try {
                resource.close()
            } catch (e: Exception) {
                connection.logger?.warn("Closing {} failed", connection.label, e)
            }
            bus.post(connection.closedEvent())
        }
    }
}
