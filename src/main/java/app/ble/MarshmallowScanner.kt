package app.ble

import android.bluetooth.le.ScanSettings
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/** The scanner from API 23: reports every match, as soon as it is seen. */
class MarshmallowScanner(
    context: Context,
    handler: TaskQueue,
    sessionListener: ScanSessionListener,
    settings: ScanConfiguration
) : LollipopScanner(context, handler, sessionListener, settings) {

    override fun buildScanSettings(scanMode: Int): ScanSettings.Builder {
        return super.buildScanSettings(scanMode)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
    }
}
