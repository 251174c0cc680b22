/*
 * NAME-type event with no values; its extras carry -1 under its own decoded key.
 */
package app.ble

class KeyRevokedEvent : BaseLogEvent(type = LogEvent.EventType.NAME) {
    companion object {
        val key: String = StringCodec.decode("\u0002\u001d2Y\u001e+2,3", '\u0012', '\u00da', '\u0000')
    }

    override fun getExtras(): Map<String, Number> = mapOf(key to -1)
}
