/*
 * Sorts scan results by ascending RSSI, so weaker signals come first; one shared instance is
 * exposed.
 */
package app.ble

import android.bluetooth.le.ScanResult

class RssiComparator<T> : Comparator<ScanResult> {

    override fun compare(o1: ScanResult, o2: ScanResult): Int = o1.rssi - o2.rssi

    companion object {

        @JvmField
        val instance: RssiComparator<Any> = RssiComparator<Any>()
    }
}
