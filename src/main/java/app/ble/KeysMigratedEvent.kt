/*
 * Builds a filter-type log event whose payload pairs a fixed label with the given event names.
 */
package app.ble

class KeysMigratedEvent(events: List<String>)
  : BaseLogEvent(LogEvent.EventType.FILTER, StringCodec.decodeShort("61.8&8(&", '\u00E6', '\u0003') to events) {
  companion object {
    @JvmField
    var filterType: String = StringCodec.decode("", 'y', 'z', '\u0002')
  }
}
