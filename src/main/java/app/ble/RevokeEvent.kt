package app.ble

/** A key server command revoked a key in the vault. */
class RevokeEvent : BaseLogEvent(type = LogEvent.EventType.DEFAULT)
