package app.ble

import android.bluetooth.le.ScanResult

class ScanResultHandler(
    val owner: BaseScanner.ScanListener,
    val result: ScanResult
) : Runnable {

    override fun run() {
        try {
            val device = result.device
            val timestamp = result.rssi
            val offset = BaseScanner.computeRssiOffset(timestamp)

            val bleScanResult = ScanResult2.obtain(
                device.address,
                result.rssi + offset,
                result.scanRecord!!.bytes,
                result.timestampNanos / 1000000
            )

            BaseScanner.handleScanResult(owner.scanner, bleScanResult)
            bleScanResult.recycle()
        } catch (e: SecurityException) {
            BaseScanner.logger4
            e.message
        }
    }
}
