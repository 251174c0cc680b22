package app.ble

class IndexEvent(deviceNumber: Int) : BaseLogEvent(LogEvent.EventType.INDEX, key to deviceNumber) {
    companion object {
        val key: String = StringDecoder.decode("", '[', '\u0000')
    }
}
