/*
 * Service that keeps one BLE scan running. Each start command first updates the foreground
 * notification from the intent extras. It then checks BLE permission, BLE support and API
 * initialisation, and on a first start it builds a worker and a scanner and starts scanning. A
 * flag in the companion, shared across the process, makes this setup happen once until onDestroy
 * or stop clears it. stop also stops and disables the BleScanService component. Subclasses can
 * override the scanner factory and the API accessors.
 */
package app.ble

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Foreground BLE scan service: shows or drops the foreground notification
 * passed in by intent and manages the scanner lifecycle for the
 * reader-connection flow.
 */
@SuppressLint("Registered")
internal abstract class JobOwner : Service() {

    /**
     * Worker built on the first successful start and handed to the scanner. It stays null until
     * then.
     */
    internal var config: LooperThreadWorker? = null
    private var scanner: BleController2? = null

    override fun onBind(intent: Intent): IBinder? = null
    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        startedFlag.set(false)
        // The flag is cleared before the scanner is released, so a later onStartCommand on a new
        // instance sets up a fresh scanner.
        scanner?.release(onReleased = ReleaseLambda(this))
    }

    private var foregroundNotification: Notification? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // There are three cases. A notification extra moves the service to the foreground and
            // remembers the notification. A stop extra leaves the foreground and forgets it. Any
            // other intent posts the remembered notification again, if there is one.
            val notification = it.getParcelableExtra<Notification>(notificationExtra)
            if (notification != null) {
                this.foregroundNotification = notification
                startForeground(notificationId, notification)
            } else if (it.hasExtra(stopExtra)) {
                stopForeground(true)
                this.foregroundNotification = null
            } else {
                foregroundNotification?.let {
                    startForeground(notificationId, it)
                }
            }
        }
        // If BLE permission, API initialisation or BLE support is missing, the service stops
        // itself before any scanner is made, yet START_STICKY is still returned.
        if (!BleSupportHelper.hasBlePermission(this) || !MobileKeysApi.getInstance().isInitialized || !BleSupportHelper.supportsBle(
                this
            )
        ) {
            stopSelf()
            return START_STICKY
        }
        // Only the caller that flips the flag from false to true builds a scanner. Repeated start
        // commands leave the running scan alone.
        val shouldStart = startedFlag.compareAndSet(false, true)

        if (shouldStart) {
            val config = LooperThreadWorker.start(StringCodec.decode("", 'u', '\u00fc', '\u0001')) as LooperThreadWorker
            this.config = config
            val scanner = createScanner(scanConfiguration2, config)
            scanner.prepare()
            scanner.startScan()
            this.scanner = scanner
            return START_STICKY
        } else {
            return START_STICKY
        }
    }

    open fun createScanner(
        configuration: ScanConfiguration,
        worker: LooperThreadWorker
    ) = BleController2(
        applicationContext, configuration, worker,
        mobileKeys
    )

    open val scanConfiguration2: ScanConfiguration get() = readerConnectionController.scanConfiguration

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    open val readerConnectionController: ReaderConnectionController
        get() = MobileKeysApi.getInstance().readerConnectionController

    internal companion object {

        @JvmField
        var notificationExtra: String = StringCodec.decode("", '\u0017', 'O', '\u0003')
        @JvmField
        var stopExtra: String = StringCodec.decodeShort("", 'T', '\u0002')

        /**
         * Shared by every instance in the process. It is set on the first start and cleared by
         * onDestroy or stop.
         */
        private val startedFlag = AtomicBoolean(false)
        private var notificationId: Int = 432

        private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)!!

        init {
            // The extra keys are decoded again once the companion is set up; these are the values in use.
            notificationExtra = StringCodec.decodeShort("\u001a\u001c\"\u0018\u0016\u001a\u0015\u0014(\u001e%%", '\u00d4', '\u0000')
            stopExtra = StringCodec.decodeShort("((\"\"", '\u00ca', '\u0002')
        }

        @JvmStatic
        fun stop(context: Context) {
            // This acts only when a scan was marked as started, so a second call to stop does
            // nothing.
            val stopped = startedFlag.compareAndSet(true, false)
            if (stopped) {
                context.stopService(Intent(context, BleScanService::class.java))
                AndroidComponentUtil.toggleComponent(
                    context,
                    BleScanService::class.java,
                    false
                )
            }
        }
    }
}
