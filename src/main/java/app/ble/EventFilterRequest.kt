package app.ble

class EventFilterRequest(events: List<String>)
  : Event(EventRecord.EventType.FILTER, StringCodec.decodeShort("", '\u00E6', '\u0003') to events) {
  companion object {
    @JvmField
    var filterType: String = StringCodec.decode("", 'y', 'z', '\u0002')
  }
}
