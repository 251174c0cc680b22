package app.ble

import android.content.Context
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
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

    /** Whether a Bluetooth mode other than scanning was entered. */
    enum class RunState {
        IDLE, RUNNING;

        fun isIdle() = this == IDLE
    }

    private var runState = RunState.IDLE
    private var mode = BluetoothMode.CENTRAL
    val modeNotifier = BluetoothModeNotifier()
    private var readerSession: BleReaderSession? = null

    fun prepare() {
        scanController = BleScanController(context, worker, mobileKeys)
    }

    fun startScan() {
        worker.post(ScanStarter(scanController!!, context, configuration))
        if (configuration.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            worker.post(PeripheralRunnable(this))
        }
    }

    fun setMode(newMode: BluetoothMode) {
        modeNotifier.notifyModeChanged(mode, newMode)
        mode = newMode
    }

    /** PERIPHERAL: the phone advertises, readers connect to its GATT server and open through the vault. */
    fun enterMode(newMode: BluetoothMode, restart: Boolean) {
        if (newMode != BluetoothMode.PERIPHERAL) {
            return
        }
        val current = readerSession
        if (current != null && restart) {
            current.resetSession()
        } else if (current == null) {
            val session = BleReaderSession(worker, BleServerFactory(), BleSessionFactory(), SeosReaderChannel(mobileKeys))
            readerSession = session
            runState = RunState.RUNNING
            session.initReader(context)
            session.startScan()
        }
    }

    fun release(onReleased: () -> Unit) {
        val controller = scanController
        worker.post {
            controller?.shutdown()
            onReleased()
        }
    }

    companion object {
        @JvmStatic
        fun getRunState(controller: BleController2): RunState = controller.runState

        /** The worker's looper handler: what [GuardedTask] posts to. */
        @JvmStatic
        fun getWorker(controller: BleController2): Handler = controller.worker.handler
    }
}
