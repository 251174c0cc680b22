package app.ble

import android.os.Build

/**
 * Device detection based on manufacturer or brand.
 * Returns true on devices below Android 7.0 (API 24) whose manufacturer or brand
 * matches the given name, ignoring case.
 */
object LegacyDeviceCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                listOf<String>(Build.MANUFACTURER, Build.BRAND)
                    .any { it.equals(StringCodec.decodeShort("", '\u0095', '\u0003'), true) }
    }
}
