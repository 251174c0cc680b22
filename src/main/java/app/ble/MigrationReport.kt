/*
 * Wraps a migration-type log event that carries two keyed values: the list of names collected so
 * far and one further name.
 */
package app.ble


class MigrationReport(list: List<String>, name: String) :
    BaseLogEvent(LogEvent.EventType.MIGRATION,
        StringCodec.decodeShort("a^]iYm__", '\u00f2', '\u0004') to list,
        StringCodec.decodeShort("\u000e\n\u0013\u0017\u0011\u0011", '\'', '\u0004') to name) {

    companion object {
        @JvmField
        var NAME: String = StringCodec.decode("", '#', '\u001e', '\u0002')
    }
}
