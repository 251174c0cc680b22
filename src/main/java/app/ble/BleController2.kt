package app.ble

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * The scan service's controller: runs the scan set-up ([ScanStarter]) and the release on the service's worker.
 */
class BleController2(
    private val context: Context,
    private val configuration: ScanConfiguration,
    private val worker: LooperThreadWorker,
    private val mobileKeys: MobileKeys
) {
    private var scanController: BleScanController? = null

    fun prepare() {
        scanController = BleScanController(context, worker, mobileKeys)
    }

    fun startScan() {
        worker.remove(ScanStarter(scanController!!, context, configuration))
    }

    fun release(onReleased: () -> Unit) {
        val controller = scanController
        worker.remove {
            controller?.shutdown()
            onReleased()
        }
    }
}
