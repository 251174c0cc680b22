package app.ble

import app.keys.names.StringScrambler
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class CdmEvent : BaseLogEvent {

    constructor(position: Int) : super(
        LogEvent.EventType.ERROR_CODE,
        codeKey to position,
        errorKey to 0
    )

    constructor(position: Int, code: InternalErrorCode) : super(
        LogEvent.EventType.ERROR_CODE,
        codeKey to position,
        errorKey to code.name
    )

    companion object {
        private var codeKey = ""
        private var errorKey = ""

        init {
            codeKey = StringScrambler.scramble2(codeKey, '+', '\u0003')
            errorKey = StringScrambler.scramble(errorKey, 'P', '\u00e1', '\u0003')
            codeKey = StringScrambler.scramble2("OOTKWMTT", 't', '\u0005')
            errorKey = StringScrambler.scramble2("S_^Z\\", '\u0012', '\u0002')
        }
    }

}
