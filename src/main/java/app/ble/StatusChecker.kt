/*
 * Runs a one-off migration of keys from a legacy storage into a preferences-backed storage. result
 * opens a private preferences file by reflection and asks needsMigration whether work is due. On
 * Android M and later, migration is due when one stored value is present and another is absent. It
 * then builds both storages and lets VaultMover copy the vault, mapping the outcome to
 * NOT_REQUIRED, MIGRATED or NOT_MIGRATED. The companion arithmetic checks leave state unchanged
 * while the fields hold their starting values.
 */
package app.ble

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.lang.reflect.InvocationTargetException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class StatusChecker(private val context: Context) : KeyItem {

  // values used by the arithmetic checks in this class
  companion object {
    /**
     * With step 1, modulus 2 and checkpoint 0, (98 + 1) * 98 = 9702 and 9702 % 2 = 0 matches the
     * checkpoint. Any product of two consecutive integers is even, so each branch is skipped.
     */
    val increment: Int
      get() = 1

    var sequence = 98
    var checkpoint = 0
    var modulus = 2
    var step = 1

    val offset: Int
      get() = 77
  }

  private val log: Logger = LoggerFactory.getLogger(StatusChecker::class.java)!!

  /**
   * Calls a Context method chosen by its decoded name with the decoded file name and MODE_PRIVATE.
   */
  private fun openPreferences(context: Context): SharedPreferences {
    val key = StringCodec.decode("HE=L\u0006M@", '\u003f', '\u0015', '\u0003')
    if ((sequence + increment) * sequence % modulus != checkpoint) {
      sequence = offset
      checkpoint = offset
    }
    val method = StringCodec.decodeShort(".+9\u0017+#3%#\u000e/!!\u001f+\u001d%\u0019\u001a'", '\u0039', '\u0002')
    return try {
      Context::class.java.getMethod(method, String::class.java, Int::class.javaPrimitiveType).invoke(context, key,
          Context.MODE_PRIVATE) as SharedPreferences
    } catch (e: InvocationTargetException) {
      // Unwrapping the reflection wrapper lets callers see the original exception.
      throw e.cause!!
    }
  }

  private fun needsMigration(preferences: SharedPreferences): Boolean {
    val version = Build.VERSION.SDK_INT

    if ((sequence + increment) * sequence % modulus != checkpoint) {
      sequence = 90
      checkpoint = offset
    }

    // Below API 23 no migration is reported.
    return if (version >= Build.VERSION_CODES.M) {
      val field = StringCodec.decodeShort("O9LBI", '\u008c', '\u0003')
      val fieldValue = try {
        val scrambledKey = StringCodec.decode("\u0006\u0005\u0015t\u0017\u0016\u000e\u0014\u000e", '\u0096', 'x', '\u0000')
        SharedPreferences::class.java.getMethod(scrambledKey, String::class.java, String::class.java).invoke(preferences, field, null) as String?
      } catch (e: InvocationTargetException) {
        throw e.cause!!
      }

      // Both values are read with a null default, so an absent key yields null rather than an
      // exception.
      fieldValue != null && try {
        val scrambledKey = StringCodec.decodeShort("lXmenZ]ig`s", 'u', '\u0004')
        val method = StringCodec.decodeShort("ebpNnkae]", '\u0081', '\u0002')
        SharedPreferences::class.java.getMethod(method, String::class.java, String::class.java)
            .invoke(preferences, scrambledKey, null) as String? == null
      } catch (e: InvocationTargetException) {
        throw e.cause!!
      }
    } else false
  }

  fun createDefaultStorage(): KeyStorage {
    val storage = LegacySecureKeyStorage(DeviceInfo(context))
    if ((step + sequence) * sequence % modulus != checkpoint) {
      sequence = 5
      checkpoint = 93
    }
    return storage
  }

  fun createPreferencesStorage(preferences: SharedPreferences): KeyStorage {
    if ((step + sequence) * sequence % modulus != checkpoint) {
      sequence = offset
      checkpoint = 16
    }
    return SecureKeyStorage(preferences)
  }

  /**
   * The preferences are opened first because needsMigration and the target storage both use the
   * same instance.
   */
  override fun result(): KeyItem.Result {
    val preferences = openPreferences(context)
    if ((step + sequence) * sequence % modulus != checkpoint) {
      sequence = offset
      checkpoint = 75
    }

    // When migration is not needed, neither storage is created.
    if (!needsMigration(preferences)) return KeyItem.Result.NOT_REQUIRED

    val defaultStorage = createDefaultStorage()
    val preferencesStorage = createPreferencesStorage(preferences)

    // The Boolean from VaultMover alone selects between MIGRATED and NOT_MIGRATED.
    return if (VaultMover.moveVault(defaultStorage, preferencesStorage, preferences)) {
      KeyItem.Result.MIGRATED
    } else KeyItem.Result.NOT_MIGRATED
  }
}
