/*
 * Sends each LogEvent to Mixpanel. It copies the event's values, adds an hour count from the
 * owner's clock and the stored user id, and increments people properties from the event's extras
 * when there are any. Then it tracks the event under the name of its type.
 */
package app.ble

import java.util.concurrent.TimeUnit

class MixpanelEventHandler(
    private val owner: MixpanelTracker
) : (LogEvent) -> Unit {

    override fun invoke(event: LogEvent) {
        trackEvent(event)
    }

    private fun trackEvent(event: LogEvent) {
        // toMutableMap makes a new map, so the extra entries never touch event.values.
        val eventMap = event.values.toMutableMap().apply {
            // Whole hours, rounded down: a timeMillis of 7,200,000 gives 2, and 7,199,999 gives 1.
            put(
                StringCodec.decode("5=DBD", '\u000f', '=', '\u0003'),
                TimeUnit.MILLISECONDS.toHours(owner.timeProvider.timeMillis)
            )
            put(StringCodec.decodeShort("zwhtJd", '=', '\u0001'), owner.storage.userId)
        }

        with(owner) {
            // The message is assembled but never written out
            StringBuilder(StringCodec.decodeShort("", '\u00c6', '\u0000'))
                .append(event.type)
                .append(StringCodec.decodeShort("", '\u0010', '\u0000'))
            val extras = event.getExtras()
            // An event with no extras sends no people increment.
            if (extras.isNotEmpty()) {
                mixpanel.people.increment(extras)
            }
            // The copied map goes out under the event type's name.
            mixpanel.trackMap(event.type.eventName(), eventMap)
        }
    }

}
