/*
 * Runs Android BLE scans filtered to the service UUIDs in the scan configuration and feeds each
 * hit back through the handler queue. Each result is wrapped in a ScanResultRunnable posted to
 * that queue, which converts it and calls handleScanResult, ending in onScanResultReceived. The
 * isScanRequested flag picks the power-saving scan mode: onStart clears it, onScanFailed2 sets it,
 * and both then restart. startScan keeps one active callback, which stopScan unregisters and
 * clears.
 */
package app.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode

import java.util.Collections
import java.util.Comparator
import java.util.TreeMap

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class LollipopScanner(
    context: Context,
    handler: TaskQueue,
    sessionListener: ScanSessionListener,
    settings: ScanConfiguration
) : BaseScanner(context, handler, sessionListener, settings), ScanResultExecutor {

    private var scanCallback: ScanCallback? = null
    /**
     * Scan callbacks post through this, so results are handled on the handler queue.
     */
    override val executor: TaskQueue get() = handler
    var lastScanMode = 0
        private set
    var isScanRequested = false
        private set

    companion object {
        internal val logger4: Logger = LoggerFactory.getLogger(LollipopScanner::class.java)

        /**
         * Keys are RSSI thresholds in dBm and values are levels 0 to 10; the Int.MIN_VALUE key
         * gives level 0 to anything at or below -70.
         */
        private val rssiLevelMap: TreeMap<Int, Int> = TreeMap<Int, Int>().apply {
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(-70, 1)
            put(Int.MIN_VALUE, 0)
        }

        /**
         * lowerEntry takes the greatest threshold strictly below rssi: -50 maps via -52 to 7, and
         * -43 maps via -46 to 9.
         */
        fun getRssiLevel(rssi: Int): Int {
            return rssiLevelMap.lowerEntry(rssi).value
        }

        private val resultComparator: Comparator<ScanResult> = RssiComparator.instance

        @JvmStatic
        fun handleScanResult(controller: LollipopScanner, result: ReaderScanResult) {
            controller.onScanResultReceived(result)
        }
    }

    private val leScanner: BluetoothLeScanner?
        get() = bluetoothAdapter.bluetoothLeScanner

    override fun doStop() {
        stopScan()
    }

    override fun stopScan(): Boolean {
        scanCallback?.let {
            leScanner?.stopScan(it)
            scanCallback = null
        }
        return true
    }

    override fun isReady(): Boolean {
        return isBleEnabled && !isScanInProgress
    }

    private fun setScanRequested(scanRequested: Boolean) {
        isScanRequested = scanRequested
    }

    /**
     * Performance mode is always low latency; power mode uses balanced only after a failure has
     * set the flag, and low power otherwise. Any other mode throws, which startScan catches and
     * reports as false.
     */
    private fun resolveScanMode(scanRequested: Boolean): Int {
        return when (configuration.scanMode()) {
            ScanMode.OPTIMIZE_PERFORMANCE -> ScanSettings.SCAN_MODE_LOW_LATENCY
            ScanMode.OPTIMIZE_POWER_CONSUMPTION -> if (scanRequested) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_POWER
            else -> throw UnsupportedOperationException(StringCodec.decodeShort("", '2', '\u0000'))
        }
    }

    override fun startScan(): Boolean {
        return try {
            val scanMode = resolveScanMode(isScanRequested)
            // A running scan at the same mode is left alone; a mode change falls through and
            // starts a new scan.
            if (isScanInProgress && scanMode == lastScanMode) {
                return false
            } else {
                val leScanner = leScanner ?: return false
                val lockServiceCodeUuids = configuration.lockServiceCodeUuids()

                // The one builder is reused, so each filter keeps the builder's other settings and
                // differs only in its service UUID.
                val scanFilterBuilder = configuration.scanFilterBuilder() ?: ScanFilter.Builder()
                val scanFilters = lockServiceCodeUuids.values.map {
                    scanFilterBuilder.setServiceUuid(ParcelUuid(it.serviceUuid)).build()
                }

                // Configured settings replace the resolved mode, though lastScanMode still records
                // that mode.
                val scanSettings = configuration.scanSettings() ?: buildScanSettings(scanMode).build()

                scanCallback = ScanCallbackImpl()
                leScanner.startScan(scanFilters, scanSettings, scanCallback)
                lastScanMode = scanMode
            }
            true
        } catch (e: SecurityException) {
            false
        } catch (e2: Exception) {
            false
        }
    }

    override fun prepareStop() {
        stopScan()
    }

    override fun onStart() {
        setScanRequested(false)
        restart()
    }

    override fun onPause() {}

    override fun onScanFailed2() {
        setScanRequested(true)
        restart()
    }

    override fun release() {}

    /**
     * A report delay of 0 delivers each result through onScanResult instead of in batches;
     * subclasses may extend the builder.
     */
    open fun buildScanSettings(scanMode: Int): ScanSettings.Builder {
        return ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0)
    }

    private inner class ScanCallbackImpl : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            this@LollipopScanner.executor.post(ScanResultRunnable(this@LollipopScanner, result))
        }

        /**
         * Batched results are sorted by resultComparator first, so they are posted in that order.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            Collections.sort(results, resultComparator)
            for (scanResult in results) {
                this@LollipopScanner.executor.post(ScanResultRunnable(this@LollipopScanner, scanResult))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            this@LollipopScanner.restart()
        }
    }
}
