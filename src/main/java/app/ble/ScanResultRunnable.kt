package app.ble

import android.bluetooth.le.ScanResult

class ScanResultRunnable(private val controller: LollipopScanner, private val result: ScanResult) : Runnable {

    override fun run() {
        try {
            val device = result.device
            val address = device.address
            val rssi = result.rssi
            val adjustedRssi = rssi + LollipopScanner.getRssiLevel(rssi)
            // a result without a scan record names no reader service
            val bytes = result.scanRecord?.bytes ?: return
            val timestampMillis = result.timestampNanos / 1000000
            val readerScanResult = ReaderScanResult.obtain(address, adjustedRssi, bytes, timestampMillis)
            LollipopScanner.handleScanResult(controller, readerScanResult)
            readerScanResult.recycle()
        } catch (e: SecurityException) {
            // Missing Bluetooth permission: the result is dropped.
        }
    }
}
