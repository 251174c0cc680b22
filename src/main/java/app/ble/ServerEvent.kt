package app.ble

/**
 * Hands a reader session's events on. Only the member the network session's context calls
 * (ReaderConnection.handleEvent) is here; the BLE session's members and creation join in its part.
 */
interface ServerEvent {
    fun dispatch()
}
