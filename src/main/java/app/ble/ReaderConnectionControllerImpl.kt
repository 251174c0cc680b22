/*
 * Implements ReaderConnectionController by passing each call on to the scan configuration's root
 * opening trigger, BleScanService, the HceService component, NfcTagNetworkReaderActivity or the
 * optional network controller. The only mutable state is a lazily created Handler that holds
 * delayed scan retries. startScanning and stopScanning both clear that Handler first, so a queued
 * retry never outlives a later start or stop call. The network methods need a non-null network
 * controller.
 */
package app.ble

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Process

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ReaderConnectionControllerImpl(
    context: Context,
    private val sdkConfig: ScanConfiguration,
    private val nfcSettings: NfcParameters,
    private val networkController: NetworkReaderController?
) : ReaderConnectionController {
    private val logger: Logger = LoggerFactory.getLogger(ReaderConnectionControllerImpl::class.java)!!
    /**
     * The application context is kept, so this controller does not hold on to whatever context the
     * caller passed.
     */
    private val appContext = context.applicationContext

    fun getNetworkReaderController(): NetworkReaderController? {
        return networkController
    }

    /**
     * Handler() binds to the Looper of the thread that first touches this property, so that thread
     * must have a Looper.
     */
    private val handler by lazy { Handler() }

    // Starts the scan only while the process is in the foreground; otherwise retries after 200 ms.
    private fun scanOrRetry(retriesLeft: Int) {
        if (isAppInForeground()) {
            BleScanService.startScanning(appContext)
        } else if (retriesLeft > 0) {
            val handler = handler
            // Example: scanOrRetry(3) checks the foreground state up to four times over about 600
            // ms, then stops without scanning and without reporting anything.
            handler.postDelayed({ scanOrRetry(retriesLeft - 1) }, 200)
        }
    }

    private fun isAppInForeground(): Boolean {
        // The system service is cast to ActivityManager and searched for this process's pid; the
        // importance is null when the process is not listed.
        val importance = (appContext.applicationContext.getSystemService(
            StringCodec.decode("\u0000\u0001\u0011\u0005\u0011\u0003\r\u0011", '\u0051', '\u006f', '\u0001')
        ) as ActivityManager)
            .runningAppProcesses?.find { it.pid == Process.myPid() }?.importance
        // Lower importance values mean more important, so any value at or below
        // IMPORTANCE_FOREGROUND counts as foreground.
        return importance != null && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun getScanConfiguration(): ScanConfiguration {
        return this.sdkConfig
    }

    override fun getNfcParameters(): NfcParameters {
        return this.nfcSettings
    }

    override fun getNetworkParameters(): NetworkParameters {
        // Throws NullPointerException when the controller was built without a network controller,
        // as openNetworkReader does too.
        return this.networkController!!.networkConfiguration()
    }

    override fun countReaders(): Int {
        return sdkConfig.rootOpeningTrigger.listReaders().size
    }

    override fun disableHce() {
        // HceService is only toggled on API 19 and above; on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
        }
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    override fun enableHce() {
        if (Build.VERSION.SDK_INT >= 19) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
        }
    }

    override fun enableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun isScanning(): Boolean {
        return AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)
    }

    override fun listReaders(): MutableList<Reader> {
        return sdkConfig.rootOpeningTrigger.listReaders()
    }

    override fun openNetworkReader(uriString: String) {
        networkController!!.openNetworkReader(Uri.parse(uriString))
    }

    override fun openReader(reader: Reader, openingType: OpeningType) {
        sdkConfig.rootOpeningTrigger.openReader(reader, openingType)
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A null notification is rejected before the foreground scan service is started.
        if (notification == null) throw IllegalArgumentException(StringCodec.decode("", '\u0002', '<', '\u0001'))
        BleScanService.startForegroundScanning(appContext, notification)
    }

    override fun startScanning() {
        // This checks only the configuration flag, not whether the app is currently in the
        // foreground.
        if (!sdkConfig.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(StringCodec.decode("", '\u00e1', 'd', '\u0003'))
        }

        // Drops any pending retry chain, so repeated calls do not run several chains at once.
        handler.removeCallbacksAndMessages(null)
        scanOrRetry(3)
    }

    override fun stopScanning() {
        // Clears pending retries first, so a queued retry cannot start scanning again after the
        // stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }
}
