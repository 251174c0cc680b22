/*
 * Pairs each failed AKE event with the AKE event that follows it. At most one FailedAkeEvent is
 * held in pending, with the elapsedRealtime at which it was stored. filter maps each incoming
 * event: a failure takes the pending slot and sends out the one it replaced, an AkeEvent is merged
 * into the held failure, and other events pass through unchanged. After the mapping, a held
 * failure older than timeoutMillis is added to the output and the slot is cleared.
 */
package app.ble

import android.os.SystemClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("unused")
class PendingEventFilter(
    val timeoutMillis: Int = 5000
) : ItemFilter {
    val logger: Logger = LoggerFactory.getLogger(PendingEventFilter::class.java)
    var pending: Pair<Long, FailedAkeEvent>? = null

    override fun filter(source: Iterable<LogEvent>): Iterable<LogEvent> =
        source.mapNotNull { prepareEvent(it) }.let {
            val current = pending
            // Runs after the mapping, so a failure stored during this same call has a fresh
            // timestamp and stays held.
            if (current != null && current.isExpired()) {
                pending = null
                it + current.second
            } else it
        }

    private fun prepareEvent(event: LogEvent) = when (event) {
        is FailedAkeEvent -> replacePending(event)
        is AkeEvent -> handleRawEvent(event)
        else -> event
    }

    /**
     * A null result means nothing was pending before, and mapNotNull drops it.
     */
    private fun replacePending(failedAke: FailedAkeEvent): FailedAkeEvent? {
        val prev = pending?.second
        pending = SystemClock.elapsedRealtime() to failedAke
        return prev?.also {
            // The message is assembled but never written out
            StringBuilder(StringCodec.decodeShort("", '\u008e', '\u0003'))
                .append(it.classSimpleName())
                .append(StringCodec.decodeShort("", '\u00f9', '\u0004'))
        }
    }

    /**
     * Gives the held failure a copy with the AKE event's first and second, and clears the slot.
     * With nothing held, the AkeEvent maps to null and is left out of the output.
     */
    private fun handleRawEvent(pair: AkeEvent) =
        pending
            ?.second
            ?.let {
                pending = null
                it.copy(
                    first = pair.first,
                    second = pair.second
                )
            }
            ?: run {
                // The message is assembled but never written out
                StringBuilder()
                    .append(pair.classSimpleName())
                    .append(StringCodec.decodeShort("", '\u0091', '\u0002'))
                null
            }

    /**
     * The check is strict. A failure stored at 10,000 ms with the default 5000 is still held at
     * 15,000 and expires at 15,001. elapsedRealtime counts from boot, so changes to the wall clock
     * have no effect.
     */
    private fun Pair<Long, LogEvent>.isExpired() = SystemClock.elapsedRealtime() > first + timeoutMillis
}
