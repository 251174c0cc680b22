package app.ble

import android.bluetooth.le.ScanResult

class ScanResultHandler(
    val owner: LollipopScanner,
    val result: ScanResult
) : Runnable {

    override fun run() {
        try {
            val device = result.device
            val timestamp = result.rssi
            val offset = LollipopScanner.getRssiLevel(timestamp)

            val bleScanResult = ReaderScanResult.obtain(
                device.address,
                result.rssi + offset,
                result.scanRecord?.bytes ?: return,
                result.timestampNanos / 1000000
            )

            LollipopScanner.handleScanResult(owner, bleScanResult)
            bleScanResult.recycle()
        } catch (e: SecurityException) {
            LollipopScanner.logger4
            e.message
        }
    }
}
