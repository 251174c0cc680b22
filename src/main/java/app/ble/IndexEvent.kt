/*
 * INDEX-type log event that records the device number under one companion key.
 */
package app.ble

class IndexEvent(deviceNumber: Int) : BaseLogEvent(LogEvent.EventType.INDEX, key to deviceNumber) {
    companion object {
        val key: String = StringCodec.decodeShort("", '[', '\u0000')
    }
}
