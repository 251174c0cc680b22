package app.ble

/**
 * Turns an event into the event to pass on.
 */
interface MessageProcessor {
    fun process(msg: LogEvent): LogEvent
}
