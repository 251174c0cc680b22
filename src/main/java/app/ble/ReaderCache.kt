package app.ble

import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal abstract class ReaderCache<T : TrackedDevice>(
    private val config: ModuleContext,
    taskQueue: TaskQueue,
    private val listener: Scheduler,
    private val notifier: ScanController,
) {
    private val logger: Logger = LoggerFactory.getLogger(ReaderCache::class.java)!!

    private val devices: MutableMap<String, T> =
        Collections.synchronizedMap(LinkedHashMap())

    private val expiringDevices = ExpiringMap(devices, TimeoutHandlerRef(this))

    private val scanCleaner: DelayedTask<Scheduler> =
        DelayedTask(taskQueue, expiringDevices, config.scanCleanupInterval())

    private val vendorData = BeaconParser(config.defaultAdvertisementVendorData())

    private var connectedCount = 0

    abstract fun createDevice(address: String, vendorData: SessionConfig): T

    abstract fun onDeviceReady(device: T): T

    open fun stop() {
        scanCleaner.cancel()
        stopScanner()
    }

    private fun sortedDevices(): List<T> =
        devices.values.sortedWith(TrackedDeviceComparator())

    fun findByAddress(address: String): T? =
        devices.values.firstOrNull { it.address().equals(address, ignoreCase = true) }

    open fun clearDevices() {
        devices.clear()
        connectedCount = 0
    }

    fun sortedDeviceList(): List<T> = sortedDevices()

    private fun hasDevices(): Boolean = devices.isNotEmpty()

    fun expireDevices(now: Long) {
        val wasEmpty = devices.isEmpty()

        devices.entries.removeAll(ExpiredEntryFilter(this, now - config.scanTimeout()))

        if (devices.isEmpty() && !wasEmpty) {
            notifier.onNoDevices()
        }
    }

    open fun pauseScanner() {
        scanCleaner.cancel()
    }

    private fun stopScanner() {
        scanCleaner.reschedule()
    }

    fun onScanResult(scanResult: ScanResult2): T {
        val wasEmpty = devices.isEmpty()

        val address = scanResult.address
        val beaconParser = vendorData.parseSessionConfig(scanResult.data)
        var isNew = false
        var isFirst = false

        val device = devices[address] ?: run {
            isNew = true
            val newDevice = createDevice(address, beaconParser)
            val isExtended = newDevice.scanResult.advertisement().isExtended
            isFirst = isExtended && ++connectedCount == 1
            devices[address] = newDevice
            newDevice
        }

        device.update(scanResult, beaconParser, config.rssiSensitivity())

        if (wasEmpty) notifier.onFirstDevice()
        if (isFirst) notifier.onFirstConnected()

        val managed = onDeviceReady(device)

        if (isNew) listener.onNewDevice(managed)
        else listener.onDeviceUpdated(managed)

        return managed
    }
}
