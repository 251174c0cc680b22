package app.ble

import app.ble.cmccmm

class MigrationReport(list: List<String>, name: String) :
    BaseLogEvent(LogEvent.EventType.MIGRATION,
        cmccmm.b0426Ц0426ЦЦ0426Ц("a^]iYm__", '\u00f2', '\u0004') to list,
        cmccmm.b0426Ц0426ЦЦ0426Ц("\u000e\n\u0013\u0017\u0011\u0011", '\'', '\u0004') to name) {

    companion object {
        @JvmField
        var NAME: String = cmccmm.b042604260426ЦЦ0426Ц("", '#', '\u001e', '\u0002')
    }
}
