package app.ble

/** Event dispatching for a session, from its event source. */
class ServerEvent(private val source: Any) {

    /**
     * Called by a network session's context (ReaderConnection.handleEvent), which nothing in the network
     * session hands an event; what the BLE session sends through it joins with that session's part.
     */
    fun dispatch() {
    }
}
