/*
 * COUNT-type event with no values; its extras add 1 under a decoded companion key.
 */
package app.ble

class KeyIssuedEvent : BaseLogEvent(type = LogEvent.EventType.COUNT) {
    companion object {
        val key: String = StringCodec.decodeShort("c|\u00105w\u0003\u0008\u0000\u0005", 's', '\u0001')
    }

    override fun getExtras(): Map<String, Number> = mapOf(
        key to 1
    )
}
