package app.ble

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.util.ApiException

/**
 * Moves the stored vault from one key storage to another: it decrypts the vault with the old storage and
 * stores it encrypted by the new one.
 */
object VaultMover {

    /** True when the vault now stands encrypted by [to]; false when [from] cannot decrypt it. */
    @JvmStatic
    fun moveVault(from: KeyStorage, to: KeyStorage, preferences: SharedPreferences): Boolean {
        val stored = StateStore.read(preferences) ?: return false
        return try {
            StateStore.write(preferences, to.encrypt(from.decrypt(stored), KeyNames.Alias.DEFAULT.name))
        } catch (e: ApiException) {
            false
        }
    }
}
