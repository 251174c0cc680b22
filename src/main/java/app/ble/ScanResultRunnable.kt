package app.ble

import android.bluetooth.le.ScanResult

class ScanResultRunnable(private val controller: ScanController, private val result: ScanResult) : Runnable {

    override fun run() {
        try {
            val device = result.device
            val address = device.address
            val rssi = result.rssi
            val adjustedRssi = rssi + ScanController.getRssiLevel(rssi)
            // a result without a scan record names no reader service
            val bytes = result.scanRecord?.bytes ?: return
            val descent = result.timestampNanos / 1000000
            val scanResult2 = ReaderScanResult.obtain(address, adjustedRssi, bytes, descent)
            ScanController.handleScanResult(controller, scanResult2)
            scanResult2.recycle()
        } catch (e: SecurityException) {
            // Missing Bluetooth permission: the result is dropped.
        }
    }
}
