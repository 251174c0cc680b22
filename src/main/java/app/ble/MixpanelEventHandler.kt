package app.ble

import app.keys.names.StringScrambler
import java.util.concurrent.TimeUnit

class MixpanelEventHandler(
    private val owner: MixpanelTracker
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        trackEvent(event)
    }

    private fun trackEvent(event: Event) {
        val eventMap = event.values.toMutableMap().apply {
            put(
                StringScrambler.scramble("", '\u000f', '=', '\u0003'),
                TimeUnit.MILLISECONDS.toHours(owner.timeProvider.millis)
            )
            put(StringScrambler.scramble2("", '=', '\u0001'), owner.storage.userId)
        }

        with(owner) {
            // The message is assembled but never written out
            StringBuilder(StringScrambler.scramble2("", '\u00c6', '\u0000'))
                .append(event.type)
                .append(StringScrambler.scramble2("", '\u0010', '\u0000'))
            mixpanel.trackMap(event.type.first, eventMap)
        }
    }

}
