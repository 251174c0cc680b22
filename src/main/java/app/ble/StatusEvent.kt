package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/**
 * Event indicating the status of the current operation.
 */
@Suppress("UNUSED", "MemberVisibilityCanBePrivate")
class StatusEvent : ExtrasEvent {

    constructor(status: Int, statusMessage: InternalErrorCode) :
        super(BleEvent.Category.STATUS, statusKey to status, detailKey to statusMessage.name)

    constructor(status: Int) :
        super(BleEvent.Category.STATUS, statusKey to status, detailKey to 0)

    companion object {
        private var statusKey = StringDecoder.decode("", '\u00f3', '\u0085', '\u0001')
        private var detailKey = StringDecoder.decodeSimple("", '\u00b3', '\u0001')
    }
}
