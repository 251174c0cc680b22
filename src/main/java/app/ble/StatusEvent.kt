/*
 * Builds status log events that carry a numeric status and a detail value under keys decoded once
 * in the companion object.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/**
 * Event indicating the status of the current operation.
 */
@Suppress("UNUSED", "MemberVisibilityCanBePrivate")
class StatusEvent : BaseLogEvent {

    constructor(status: Int, errorCode: InternalErrorCode) :
        super(LogEvent.EventType.STATUS, statusKey to status, detailKey to errorCode.name)

    /**
     * Without an error code, the detail is the integer 0 instead of a code name string.
     */
    constructor(status: Int) :
        super(LogEvent.EventType.STATUS, statusKey to status, detailKey to 0)

    companion object {
        private var statusKey = StringCodec.decode("\u0005\u0005p\u0003\u0003\u0000", '\u00f3', '\u0085', '\u0001')
        private var detailKey = StringCodec.decodeShort("|\u0009\u0008\u0004\u0006", '\u00b3', '\u0001')
    }
}
