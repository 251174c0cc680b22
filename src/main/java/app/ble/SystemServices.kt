/*
 * Provides a typed way for a Context to fetch Android system services, plus a helper that hands a
 * lambda to BackgroundTask. The private reified extension picks a service name from StringCodec
 * according to the requested class, then resolves it through a ServiceLookup bound to the
 * application context and casts the result to that class. Classes with no branch end in
 * UnsupportedServiceException.
 */
package app.ble

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Wraps the lambda in a BackgroundTask and starts it with execute; which thread it runs on and
 * when it runs depend on BackgroundTask.
 */
fun runInBackground(function: () -> Unit) {
    BackgroundTask(function).execute()
}

// Looks up the system service matching T by its encoded service name.
private inline fun <reified T: Any> Context.getSystemService(): T {
    // A fresh ServiceLookup is built on each call from applicationContext, not from the receiver,
    // so an Activity receiver is never handed to the lookup.
    val getService = ServiceLookup(this.applicationContext)

    // KClass values are compared by equality, so only the exact classes listed match; a subclass
    // or any other type falls to else. There, the !! throws NullPointerException for a class with
    // no simple name, such as an anonymous one.
    return when (T::class) {
        // Because T is reified, each cast is checked at runtime, so a lookup result that is not a
        // T throws here.
        WindowManager::class -> getService(StringCodec.decodeShort("", '\u00e1', '\u0005')) as T
        LayoutInflater::class -> getService(StringCodec.decode("", '\u0003', '1', '\u0003')) as T
        ActivityManager::class -> getService(StringCodec.decode("", '\u00f7', '\u00d8', '\u0002')) as T
        AlarmManager::class -> getService(StringCodec.decode("", '\u000c', 'd', '\u0001')) as T
        NotificationManager::class -> getService(StringCodec.decode("", '\u00ad', '\u007e', '\u0003')) as T
        KeyguardManager::class -> getService(StringCodec.decodeShort("", '\u0099', '\u0001')) as T
        LocationManager::class -> getService(StringCodec.decodeShort("", '\u00ef', '\u0003')) as T
        SearchManager::class -> getService(StringCodec.decodeShort("", '\u001e', '\u0005')) as T
        Vibrator::class -> getService(StringCodec.decodeShort("", '=', '\u0004')) as T
        ConnectivityManager::class -> getService(StringCodec.decodeShort("", '\u00ef', '\u0003')) as T
        WifiManager::class -> getService(StringCodec.decode("", '*', '\u00ae', '\u0002')) as T
        AudioManager::class -> getService(StringCodec.decodeShort("", '\u0038', '\u0003')) as T
        MediaRouter::class -> getService(StringCodec.decodeShort("", '\u00bd', '\u0002')) as T
        TelephonyManager::class -> getService(StringCodec.decode("", '\u00b0', '=', '\u0001')) as T
        InputMethodManager::class -> getService(StringCodec.decode("", '*', '\u0017', '\u0000')) as T
        UiModeManager::class -> getService(StringCodec.decodeShort("", '\u0079', '\u0005')) as T
        DownloadManager::class -> getService(StringCodec.decode("", '\u00c1', '\u0091', '\u0002')) as T
        BluetoothManager::class -> getService(StringCodec.decodeShort("", '\u00d7', '\u0004')) as T
        BatteryManager::class -> getService(StringCodec.decodeShort("", '\u002f', '\u0005')) as T
        JobScheduler::class -> getService(StringCodec.decodeShort("", '\u008c', '\u0005')) as T
        SubscriptionManager::class -> getService(StringCodec.decodeShort("", '\u000b', '\u0005')) as T
        NetworkStatsManager::class -> getService(StringCodec.decodeShort("", '\u0044', '\u0000')) as T
        PowerManager::class -> getService(StringCodec.decode("", '\u0051', '\u004a', '\u0003')) as T
        else -> throw UnsupportedServiceException(T::class.simpleName!!)
    }
}

/**
 * An unchecked exception whose message is the simple name of the unsupported class.
 */
class UnsupportedServiceException(message: String) : RuntimeException(message)
