package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/**
 * An AKE step that failed with [code]. [PendingEventFilter] holds it and sends it with the
 * numbers of the next [AkeEvent].
 */
data class FailedAkeEvent(val first: Int, val second: Int, val code: InternalErrorCode) :
    BaseLogEvent(LogEvent.EventType.INT_PAIR, FIRST to first, SECOND to second, CODE to code.name) {

    companion object {
        private const val FIRST = "first"
        private const val SECOND = "second"
        private const val CODE = "code"
    }
}
