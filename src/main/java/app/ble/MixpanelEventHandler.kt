package app.ble

import app.keys.names.StringScrambler
import java.util.concurrent.TimeUnit

class MixpanelEventHandler(
    private val owner: MixpanelTracker
) : (LogEvent) -> Unit {

    override fun invoke(event: LogEvent) {
        trackEvent(event)
    }

    private fun trackEvent(event: LogEvent) {
        val eventMap = event.values.toMutableMap().apply {
            put(
                StringScrambler.scramble("5=DBD", '\u000f', '=', '\u0003'),
                TimeUnit.MILLISECONDS.toHours(owner.timeProvider.timeMillis)
            )
            put(StringScrambler.scramble2("zwhtJd", '=', '\u0001'), owner.storage.userId)
        }

        with(owner) {
            // The message is assembled but never written out
            StringBuilder(StringScrambler.scramble2("", '\u00c6', '\u0000'))
                .append(event.type)
                .append(StringScrambler.scramble2("", '\u0010', '\u0000'))
            val extras = event.getExtras()
            if (extras.isNotEmpty()) {
                mixpanel.people.increment(extras)
            }
            mixpanel.trackMap(event.type.eventName(), eventMap)
        }
    }

}
