package app.ble

/** Event dispatching for a session, from its event source. */
class ServerEvent(private val source: Any)
