/*
 * On each report, runs the refresher with the current elapsed-realtime clock, but only while the
 * map holds entries.
 */
package app.ble

import android.os.SystemClock

class EntryReporter<T>(
    val iterable: Map<String, T>,
    val entryRefresher: (Long) -> Any?
) : AdvertiseListener<Void> {
    /**
     * The report argument is never read; only the map's emptiness decides whether to refresh.
     */
    override fun report(ignored: Void?) {
        if (iterable.isNotEmpty()) {
            entryRefresher(SystemClock.elapsedRealtime())
        }
    }
}
