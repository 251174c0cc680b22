package app.ble

import android.content.SharedPreferences

/**
 * Lets a sampled value through once: the last value sent is kept under [id].
 */
class EventSampler(private val id: String, private val preferences: SharedPreferences) {

    fun shouldSend(value: Int): Boolean {
        if (preferences.getInt(id, Int.MIN_VALUE) == value) {
            return false
        }
        preferences.edit().putInt(id, value).apply()
        return true
    }
}
