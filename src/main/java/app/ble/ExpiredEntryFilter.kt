/*
 * Decides, for each tracked-device map entry, whether it expired before the given time, and
 * updates the shared cache when it did. An expired entry is passed to onDeviceReady and then
 * reported to the listener.
 */
package app.ble

internal class ExpiredEntryFilter(
    private val deviceHandler: ReaderCache<*>,
    private val now: Long,
) : (Map.Entry<String, TrackedDevice>) -> Boolean {

    override fun invoke(entry: Map.Entry<String, TrackedDevice>): Boolean = isExpired(entry)

    private fun isExpired(entry: Map.Entry<String, TrackedDevice>): Boolean {
        val device = entry.value
        if (now > device.rssiFilter.lastTimestamp) {
            val sessionConfig = device.sessionConfig
            val advertisement = sessionConfig.advertisement()
            if (advertisement.isExtended) {
                // Calling the filter twice on the same expired extended entry decrements the count
                // twice.
                --deviceHandler.connectedCount
                // Stops the notifier when the count drops to zero or below, for example when the
                // last extended entry expires.
                if (deviceHandler.connectedCount <= 0) {
                    deviceHandler.notifier.stop()
                }
            }
            deviceHandler.onDeviceReady(device).apply {
                deviceHandler.listener.onEntryUpdated(this)
            }
            return true
        } else {
            return false
        }
    }
}
