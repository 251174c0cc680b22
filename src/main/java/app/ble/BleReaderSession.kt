/*
 * BleReaderSession drives proximity openings of BLE readers and turns their progress into opened,
 * closed and failed events posted on EventBus. Init, scan and follow-up work are posted as tasks
 * to the bleHandler worker. createSession accepts a device, records it with its action and report
 * in currentOpening, and returns a session handler that calls back into this object. End of
 * transmission, timeouts and disconnects then settle that opening. serverEvent and sessionHelper
 * are lateinit and must be set through the companion setters before any session is created.
 */
package app.ble

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.SessionState
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// The session's driver: the advertising controller that AdvertiserFactory creates
typealias GattServer = BleController

/**
 * One object receives reader, state, session and session-creation callbacks, so they all share the
 * same currentOpening.
 */
class BleReaderSession constructor(
    private val bleHandler: LooperThreadWorker,
    private val serverFactory: BleServerFactory,
    private val sessionFactory: BleSessionFactory,
    private val channelFactory: ChannelFactory
) : ReaderConnectionListener, StateListener, SessionListener2, SessionCallbacks {

    private val log: Logger = LoggerFactory.getLogger(BleReaderSession::class.java)!!

    /**
     * Reading this before setServerEvent throws UninitializedPropertyAccessException;
     * createSession and onEot both use it.
     */
    private lateinit var serverEvent: ServerEvent
    /**
     * Unset reads throw too, even through getSessionHelper, whose return type is nullable.
     */
    private lateinit var sessionHelper: SessionProfile
    private var context: Context? = null

    private lateinit var bleDriver: GattServer
    private var controller: BleServerBase? = null

    /**
     * Only one opening is tracked, and each accepted device replaces it; most callbacks do nothing
     * while it is null.
     */
    private var currentOpening: PendingOpening? = null
    /**
     * When true, a disconnect of the tracked device queues runTask() with no action.
     */
    private var reconnectEnabled = false
    private var pendingAction: (() -> Unit)? = null
    private var lastActivityTime: Long = 0

    /**
     * With the default null action, a FunctionTask is still posted to the worker thread.
     */
    fun runTask(action: (() -> Unit)? = null) {

        bleHandler.post(FunctionTask(this, action))
    }

    fun initReader(ctx: Context) {

        bleHandler.post(ReaderInitTask(this, ctx))
    }

    fun startScan() {

        bleHandler.post(ScanStartTask(this))
    }

    fun getBleDriver(): GattServer = bleDriver

    /**
     * The !! makes a null argument throw before assignment, so the previous driver stays in place.
     */
    fun setBleDriver(driver: GattServer?) {
        bleDriver = driver!!
    }

    /**
     * controller may be absent, and the driver is restarted only once it has been assigned.
     */
    fun resetSession() {
        controller?.reset()
        if (::bleDriver.isInitialized) {
            bleDriver.restart()
        }
    }

    private fun getSessionKeys(): MobileKeysImpl? {

        // A safe cast, so this yields null when the keys object is not a MobileKeysImpl.
        return getMobileKeys() as? MobileKeysImpl
    }

    private fun getSessionControl(): SessionControl {

        // A hard cast, which throws ClassCastException for any other MobileKeys implementation.
        return (getMobileKeys() as MobileKeysImpl).sessionControl()
    }

    private fun getMobileKeys(): MobileKeys {
        val instance = MobileKeysApi.getInstance()

        return instance.getMobileKeys()
    }

    /**
     * Device identity is later compared by reference (===), not by equality.
     */
    data class PendingOpening(
        val device: Device,
        val action: OpeningTriggerAction,
        val report: BleSessionReport
    )

    override fun onTimedAdvertisingStopped() {
    }

    override fun onRepeatingAdvertisingStarted() {
    }

    override fun onDisconnect2() {
    }

    override fun onFragmentReceived(fragment: ByteArray) {
        currentOpening?.report?.fragmentReceived(fragment)
    }

    override fun onSendingFragment(fragment: ByteArray) {
        currentOpening?.report?.sendingFragment(fragment)
    }

    override fun onWriteReady() {
    }

    /**
     * The EOT bytes are parsed once and fed to the report, then mapped to an event by status.
     */
    override fun onEot(eotData: ByteArray) {
        currentOpening?.let { opening ->
            val eot = EotFrame(eotData)
            opening.report.onEotReceived(eot)

            // SUCCESS becomes a closed event that carries the EOT detail; any other status becomes
            // a failed event with that status.
            if (eot.status() == OpeningStatus.SUCCESS) {
                onReaderConnectionClosed(
                    opening.action.reader(),
                    OpeningResult(
                        eot.status(),
                        eot.detail(),
                        opening.action.openingType()
                    )
                )
            } else {
                onReaderConnectionFailed(
                    opening.action.reader(),
                    opening.action.openingType(),
                    eot.status()
                )
            }
            // Runs for both outcomes, after the event is posted; currentOpening is not cleared
            // here.
            serverEvent.dispatch(opening.report, lastActivityTime)
        }
    }

    override fun onStatusCode(statusCode: Int) {
    }

    override fun onSessionStarted() {
    }

    override fun onAdvertisingFailed() {
    }

    override fun onTimedAdvertisingStarted() {
    }

    override fun onSessionEnded() {
    }

    override fun onRepeatingAdvertisingStopped() {
    }

    override fun onIdle() {
    }


    /**
     * The failure is posted even with no opening tracked, and then reader and type are null.
     */
    override fun onSessionTimeout(reason: TimeoutReason, durationMs: Long) {
        controller?.setActive(false)
        currentOpening?.report?.onTimeout(reason)
        // The opening is still tracked afterwards, so a later disconnect of that device also
        // reports a communication failure if the report has not ended.
        onReaderConnectionFailed(
            currentOpening?.action?.reader(),
            currentOpening?.action?.openingType(),
            OpeningStatus.TIMED_OUT
        )
    }

    /**
     * CLOSED closes the report; any other state is only logged.
     */
    override fun onStateChanged(newState: SessionState) {
        currentOpening?.let {
            if (newState == SessionState.CLOSED) {
                it.report.onClose()
            } else {
                // The enum name is logged capitalised, lower case and with spaces, e.g. "Some state"
                val stateName = newState.name
                // Lower-casing uses the default locale, so the text can differ between device
                // locales.
                it.report.logEvent(
                    StringCodec.decode("", 'D', '\u008f', '\u0001') +
                        stateName[0].uppercaseChar() +
                        stateName.drop(1).lowercase(Locale.getDefault()).replace('_', ' ')
                )
            }
        }
    }

    // A reader that leaves before its end of transmission, or before a timer ran out, failed the opening
    private fun handleDeviceStateChange(device: Device?) {
        currentOpening?.let {
            // Only the tracked device counts, and only while its report is not ended, so a
            // disconnect after a finished opening posts no failure.
            if (device === it.device && !it.report.isEnded()) {
                onReaderConnectionFailed(
                    it.action.reader(),
                    it.action.openingType(),
                    OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
                )
            }
        }
    }

    /**
     * The failure check runs first, then the report records the disconnect, then the tracked
     * device is disconnected.
     */
    override fun onSessionStateChanged(device: BleDevice?, newState: SessionState) {
        handleDeviceStateChange(device as Device?)

        currentOpening?.let { pending ->
            pending.report.onDisconnect(newState)
            if (device === pending.device) {
                getSessionControl().disconnect(device)

                if (reconnectEnabled) {
                    runTask()
                }
            }
        }
    }

    /**
     * Returns null, creating nothing, when session control rejects the device.
     */
    override fun createSession(device: BleDevice): SessionHandler? {

        if (getSessionControl().accepts(device)) {
            val address = device.address()
            val name = device.getName()
            val config = sessionHelper.buildSessionConfig()
            val readerDevice = ReaderDevice(address, name, config)
            // Every accepted device gets a PROXIMITY_ENHANCED opening for a ReaderDevice built
            // from its address, name and a fresh session config.
            val openingAction =
                OpeningTriggerAction.openReader(readerDevice.handle, OpeningType.PROXIMITY_ENHANCED)
            val sessionReport = BleSessionReport(openingAction)

            currentOpening = PendingOpening(device as Device, openingAction, sessionReport)

            serverEvent.start()
            device.address()

            // The opened event is posted before the session handler exists.
            onReaderConnectionOpened(openingAction.reader(), openingAction.openingType())
            return sessionFactory.create(sessionHelper, this, bleHandler, channelFactory)
        }
        return null
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        // Each of these three callbacks posts one event to the EventBus instance for the stored
        // context, which may be null.
        EventBus.getInstance(context).post(closed(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?,
        type: OpeningType?,
        status: OpeningStatus
    ) {
        EventBus.getInstance(context).post(failed(reader, type, status))
    }

    override fun onReaderConnectionOpened(
        readerHandle: Reader,
        openingType: OpeningType
    ) {
        EventBus.getInstance(context).post(opened(readerHandle, openingType))
    }

    /**
     * Static accessors give Java callers reach into private state. getSessionHelper and
     * getReaderSettings both read sessionHelper.
     */
    companion object {
        @JvmStatic fun getLog(session: BleReaderSession): Logger = session.log
        @JvmStatic fun setContext(session: BleReaderSession, context: Context?) { session.context = context }
        @JvmStatic fun setReconnectEnabled(session: BleReaderSession, enabled: Boolean) { session.reconnectEnabled = enabled }
        @JvmStatic fun getSessionHelper(session: BleReaderSession): SessionProfile? = session.sessionHelper
        @JvmStatic fun setSessionHelper(session: BleReaderSession, profile: SessionProfile) { session.sessionHelper = profile }
        @JvmStatic fun getReaderSettings(session: BleReaderSession): SessionProfile = session.sessionHelper
        @JvmStatic fun getCallbackDispatcher(session: BleReaderSession): LooperThreadWorker = session.bleHandler
        /**
         * Unlike the member setter, this one takes a non-null driver and assigns it directly.
         */
        @JvmStatic fun setBleDriver(session: BleReaderSession, driver: BleController) { session.bleDriver = driver }
        /**
         * Returns the same bleDriver field as getBleDriver, under another name.
         */
        @JvmStatic fun getController(session: BleReaderSession): BleController = session.bleDriver
        @JvmStatic fun getBleDriver(session: BleReaderSession): GattServer = session.bleDriver
        @JvmStatic fun setServerEvent(session: BleReaderSession, event: ServerEvent) { session.serverEvent = event }
        @JvmStatic fun getServerFactory(session: BleReaderSession): BleServerFactory = session.serverFactory
        @JvmStatic fun setBleServer(session: BleReaderSession, server: BleServerBase) { session.controller = server }
        @JvmStatic fun setCurrentOpening(session: BleReaderSession, opening: PendingOpening?) { session.currentOpening = opening }
        @JvmStatic fun setLastActivityTime(session: BleReaderSession, time: Long) { session.lastActivityTime = time }
    }
}
