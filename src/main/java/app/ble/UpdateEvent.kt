package app.ble

/** A key server command updated a key in the vault. */
class UpdateEvent : BaseLogEvent(type = LogEvent.EventType.DEFAULT)
