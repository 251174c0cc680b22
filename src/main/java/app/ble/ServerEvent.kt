package app.ble

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.ble.BleSessionReport

/**
 * A session's timed event, from its event source: started with the session, handed on when dispatched
 * (to the source, when it is an [EventReceiver]).
 */
class ServerEvent(private val source: Any?) {

    var startTime: Long = 0
        private set
    var lastActivityTime: Long = 0
        private set
    var report: BleSessionReport? = null
        private set

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun dispatch(report: BleSessionReport, lastActivityTime: Long) {
        this.report = report
        this.lastActivityTime = lastActivityTime
        dispatch()
    }

    fun dispatch() {
        (source as? EventReceiver)?.onEvent(this)
    }
}
