package app.ble

/** A key server command issued a key in the vault. */
class IssueEvent : BaseLogEvent(type = LogEvent.EventType.DEFAULT)
