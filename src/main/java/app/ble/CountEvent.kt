package app.ble

class CountEvent : BaseLogEvent(type = LogEvent.EventType.COUNT) {
    companion object {
        val key: String = StringDecoder.decode("", 's', '\u0001')
    }

    override fun getExtras(): Map<String, Number> = mapOf(
        key to 1
    )
}
