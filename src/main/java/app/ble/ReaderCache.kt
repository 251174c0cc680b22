/*
 * Tracks scanned readers by address. Each scan result creates or updates a tracked device, which
 * the subclass turns into its reader type and reports to the scheduler as new or updated. The
 * scanner control is told when the set gains its first device, when the first
 * extended-advertisement device appears, and when expiry empties the set. The shared map is
 * synchronized, and iteration over it happens under its lock. start cancels and reschedules the
 * cleanup task, and cancelCleanup stops it.
 */
package app.ble

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class ReaderCache<T : Reader>(
    private val config: ScanConfiguration,
    taskQueue: TaskQueue,
    internal val listener: Scheduler,
    internal val notifier: ScannerControl,
) {
    private val logger: Logger = LoggerFactory.getLogger(ReaderCache::class.java)!!

    private val devices: MutableMap<String, TrackedDevice> =
        Collections.synchronizedMap(LinkedHashMap())

    private val expiringDevices = EntryReporter(devices, TimeoutHandlerRef(this))

    private val scanCleaner: DelayedTask<Void> =
        DelayedTask(taskQueue, expiringDevices, config.scanCleanupInterval())

    private val beaconParser = BeaconParser(config.defaultAdvertisementVendorData())

    /**
     * Counts devices created with an extended advertisement. Only clearDevices resets it, so
     * expiring devices does not lower it.
     */
    internal var connectedCount = 0

    abstract fun createDevice(address: String, sessionConfig: SessionConfig): TrackedDevice

    abstract fun onDeviceReady(device: TrackedDevice): T

    open fun start() {
        scanCleaner.cancel()
        scheduleCleanup()
    }

    private fun sortedDevices(): List<TrackedDevice> =
        synchronized(devices) { devices.values.sortedWith(TrackedDeviceComparator()) }

    fun findByAddress(address: String): TrackedDevice? =
        synchronized(devices) { devices.values.firstOrNull { it.address().equals(address, ignoreCase = true) } }

    open fun clearDevices() {
        devices.clear()
        connectedCount = 0
    }

    fun sortedDeviceList(): List<TrackedDevice> = sortedDevices()

    private fun hasDevices(): Boolean = devices.isNotEmpty()

    fun expireDevices(now: Long) {
        // Read before removal so that onNoDevices fires only when the map goes from non-empty to
        // empty, not on every pass over an empty map.
        val wasEmpty = devices.isEmpty()

        // Entries are judged against the cutoff now minus the scan timeout; for example, now 10000
        // and timeout 3000 give a cutoff of 7000.
        synchronized(devices) { devices.entries.removeAll(ExpiredEntryFilter(this, now - config.scanTimeout())) }

        if (devices.isEmpty() && !wasEmpty) {
            notifier.onNoDevices()
        }
    }

    open fun cancelCleanup() {
        scanCleaner.cancel()
    }

    private fun scheduleCleanup() {
        scanCleaner.reschedule()
    }

    fun onScanResult(scanResult: ReaderScanResult): T {
        // Captured before insertion so onFirstDevice fires for the result that fills an empty map.
        val wasEmpty = devices.isEmpty()

        val address = scanResult.address
        val sessionConfig = beaconParser.parseSessionConfig(scanResult.data)
        var isNew = false
        var isFirst = false

        // Lookup uses the exact address as the key, whereas findByAddress matches addresses
        // ignoring case.
        val device = devices[address] ?: run {
            isNew = true
            val newDevice = createDevice(address, sessionConfig)
            val isExtended = newDevice.sessionConfig.advertisement().isExtended
            // Non-extended devices skip the increment because of short-circuiting, and only the
            // device that takes the count from 0 to 1 sets isFirst.
            isFirst = isExtended && ++connectedCount == 1
            devices[address] = newDevice
            newDevice
        }

        device.update(scanResult, sessionConfig, config.rssiSensitivity())

        if (wasEmpty) notifier.onFirstDevice()
        if (isFirst) notifier.onFirstConnected()

        // Runs on every result, new or updated, so the subclass can map the device each time.
        val managed = onDeviceReady(device)

        if (isNew) listener.onNewDevice(managed)
        else listener.onDeviceUpdated(managed)

        return managed
    }
}
