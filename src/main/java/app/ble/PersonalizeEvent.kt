/*
 * Builds an ERROR_LEVEL log event with three pairs: a position, an error and a level. The error is
 * 0, or the name of an InternalErrorCode when one is given. The level is stored as passed.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class PersonalizeEvent : BaseLogEvent {

    constructor(position: Int, level: Int) : super(
        LogEvent.EventType.ERROR_LEVEL,
        codeKey to position,
        errorKey to 0,
        levelKey to level
    )

    /**
     * The same keys as the other constructor. Only the error value changes, from the integer 0 to
     * the enum name.
     */
    constructor(position: Int, code: InternalErrorCode, level: Int) : super(
        LogEvent.EventType.ERROR_LEVEL,
        codeKey to position,
        errorKey to code.name,
        levelKey to level
    )

    companion object {
        private var codeKey = ""
        private var errorKey = ""
        private var levelKey = ""

        // Sets all three keys when the companion is initialized, before any constructor reads
        // them.
        init {
            codeKey = StringCodec.decode(codeKey, '\u00c3', '\u00a0', '\u0000')
            errorKey = StringCodec.decode(errorKey, '\u00c0', '[', '\u0003')
            levelKey = StringCodec.decodeShort(levelKey, '\u00a9', '\u0005')
            codeKey = StringCodec.decode("xvynxlqo", '\u00e9', '\u008c', '\u0002')
            errorKey = StringCodec.decode("\u0014 \u001f\u001b\u001d", 't', '\u00a2', '\u0001')
            levelKey = StringCodec.decode("QIYGM", 'a', '\u00b8', '\u0002')
        }
    }

}
