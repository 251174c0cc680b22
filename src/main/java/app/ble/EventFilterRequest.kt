package app.ble

class EventFilterRequest(events: List<String>)
  : BaseLogEvent(LogEvent.EventType.FILTER, StringCodec.decodeShort("", '\u00E6', '\u0003') to events) {
  companion object {
    @JvmField
    var filterType: String = StringCodec.decode("", 'y', 'z', '\u0002')
  }
}
