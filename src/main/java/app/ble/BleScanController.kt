package app.ble

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Runs one scan on the worker's queue: takes the scanner's results into the reader list, and is the GATT
 * session's listener and the opening trigger's context.
 */
class BleScanController(
    private val context: Context,
    val taskQueue: TaskQueue,
    private val mobileKeys: MobileKeys
) : SessionListener, ScanSessionListener, Scheduler, ScannerControl, SessionCallbacks {

    val sessionFactory = GattSessionFactory
    val scannerFactory = ScannerFactory()

    var scanner: ScanOpeningTask? = null
        private set
    private var openingHandler: ReaderOpeningHandler? = null
    private var opening: OpeningTriggerAction? = null
    private var lastActivityTime = 0L

    fun createReaderFactory(configuration: ScanConfiguration, taskQueue: TaskQueue, signalFilterCreator: SignalFilterCreator) =
        ReaderFactory(configuration, taskQueue, this, this, signalFilterCreator)

    fun serverEventSource(): Any = this

    fun startOpening(task: ScanOpeningTask) {
        scanner = task
        openingHandler = ReaderOpeningHandler(task.readerFactory, task.gattSession, task.controller, ::createSessionHandler)
        task.start()
    }

    fun finishScan() {
    }

    fun shutdown() {
        scanner?.stop()
        scanner = null
        openingHandler = null
    }

    fun listReaders(): List<Reader> = scanner?.listReaders() ?: emptyList()

    fun openReader(reader: Reader, openingType: OpeningType) {
        val handler = openingHandler ?: return
        taskQueue.post(DeviceOpener(handler, true, reader, openingType))
    }

    /**
     * The session handler of an opening: the BLE session (framing, timeouts) over the vault's reader session,
     * as the phone-as-peripheral path builds it; the opening is reported on the event bus as that path does.
     */
    private fun createSessionHandler(action: OpeningTriggerAction): SessionHandler? {
        val options = scanner?.configuration?.readerConnectionParams ?: return null
        opening = action
        EventBus.getInstance(context).post(opened(action.reader(), action.openingType()))
        return BleSessionFactory().create(options, this, taskQueue, SeosReaderChannel(mobileKeys))
    }

    override fun onEot(eotData: ByteArray) {
        val action = opening ?: return
        val eot = EotFrame(eotData)
        opening = null
        EventBus.getInstance(context).post(
            if (eot.status() == OpeningStatus.SUCCESS) closed(action.reader(), OpeningResult(eot.status(), eot.detail(), action.openingType()))
            else failed(action.reader(), action.openingType(), eot.status())
        )
    }

    override fun onSessionTimeout(reason: TimeoutReason, durationMs: Long) {
        taskQueue.post(SessionTimeoutTask(this))
    }

    override fun onFragmentReceived(fragment: ByteArray) {
    }

    override fun onSendingFragment(fragment: ByteArray) {
    }

    /** A failed opening lets the reader go: its connection is taken down ([DisconnectTask]). */
    private fun reportFailure(status: OpeningStatus) {
        val action = opening ?: return
        opening = null
        openingHandler?.let { DisconnectTask(it, null).run() }
        EventBus.getInstance(context).post(failed(action.reader(), action.openingType(), status))
    }

    override fun onScanResult(scanResult: ReaderScanResult) {
        scanner?.readerFactory?.onScanResult(scanResult)
    }

    override fun onScanComplete() {
    }

    override fun onScanStarted() {
    }

    override fun onNewDevice(reader: Reader) {
    }

    override fun onDeviceUpdated(reader: Reader) {
    }

    override fun onEntryUpdated(reader: Reader) {
    }

    override fun onStart() {
        scanner?.controller?.onStart()
    }

    override fun doStop() {
        scanner?.controller?.doStop()
    }

    override fun onSessionEnded(device: TrackedDevice?, sessionState: SessionState?) =
        reportFailure(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)

    override fun shouldRetry(device: TrackedDevice?, attempt: Int): Boolean = attempt > 0

    override fun onSessionClosed(device: TrackedDevice?, sessionState: SessionState?) =
        reportFailure(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)

    override fun onStateChanged(sessionState: SessionState?) {
    }

    companion object {
        @JvmStatic
        fun onSessionTimeout(controller: BleScanController) = controller.reportFailure(OpeningStatus.TIMED_OUT)

        @JvmStatic
        fun setLastActivityTime(controller: BleScanController, time: Long) {
            controller.lastActivityTime = time
        }
    }

    /** Builds the GATT client session for this Android version. */
    object GattSessionFactory {
        fun connect(
            context: Context, taskQueue: TaskQueue, uuidPairs: Map<Int, UuidPair>, listener: SessionListener,
            options: ConnectionOptions, priority: ConnectionOptions.ConnectionPriority
        ): BaseGattSession = when {
            Build.VERSION.SDK_INT >= 26 -> GattConnectionAlt(context, taskQueue, uuidPairs, listener, options, priority)
            Build.VERSION.SDK_INT >= 23 -> TransportGattConnector(context, taskQueue, uuidPairs, listener, options, priority)
            Build.VERSION.SDK_INT >= 21 -> GattClientConnection(context, taskQueue, uuidPairs, listener, options, priority)
            else -> GattConnector(context, taskQueue, uuidPairs, listener, options, priority)
        }
    }

    /** One scan: its scanner, reader list, opening trigger and GATT client session. */
    class ScanOpeningTask(
        val deviceMatcher: DeviceMatcher,
        val context: Context,
        val readerFactory: ReaderFactory,
        val openingTrigger: OpeningTriggerMediator,
        val eventSource: ServerEvent,
        val configuration: ScanConfiguration,
        val controller: BaseScanner,
        val gattSession: BaseGattSession
    ) {
        fun start() {
            readerFactory.start()
            controller.onStart()
        }

        fun stop() {
            controller.stop()
            readerFactory.cancelCleanup()
            readerFactory.clearDevices()
            gattSession.closeSession()
        }

        fun listReaders(): List<Reader> = readerFactory.sortedDeviceList().map { readerFactory.onDeviceReady(it) }
    }
}
