package app.ble

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences of the SDK's statistics.
 */
object PreferencesProvider {
    private const val NAME = "statistics"

    @JvmStatic
    fun obtainPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
