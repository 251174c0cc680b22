/*
 * Builds an ERROR_CODE log event that records a position and an error: either 0 or the name of an
 * InternalErrorCode.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class CdmEvent : BaseLogEvent {

    constructor(position: Int) : super(
        LogEvent.EventType.ERROR_CODE,
        codeKey to position,
        errorKey to 0
    )

    /**
     * Stores the code's enum name, where the other constructor stores the integer 0.
     */
    constructor(position: Int, code: InternalErrorCode) : super(
        LogEvent.EventType.ERROR_CODE,
        codeKey to position,
        errorKey to code.name
    )

    companion object {
        private var codeKey = ""
        private var errorKey = ""

        // Runs before either constructor reads the keys, so both keys are set first.
        init {
            codeKey = StringCodec.decodeShort(codeKey, '+', '\u0003')
            errorKey = StringCodec.decode(errorKey, 'P', '\u00e1', '\u0003')
            codeKey = StringCodec.decodeShort("OOTKWMTT", 't', '\u0005')
            errorKey = StringCodec.decodeShort("S_^Z\\", '\u0012', '\u0002')
        }
    }

}
