/*
 * Builds the BLE controller for the running platform. On API level 21 (Lollipop) or newer it
 * returns a BleAdvertiser wired to the given context, queue, settings and listener. On older
 * levels it throws instead of returning.
 */
package app.ble

import android.content.Context
import android.os.Build

import java.lang.reflect.Field
import java.util.NoSuchElementException

class AdvertiserFactory {
    companion object {
        @JvmStatic
        fun create(context: Context, dispatcher: TaskQueue, config: ReaderSettings, handler: StateListener): BleController {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return BleAdvertiser(context, dispatcher, config, handler)
            } else {
                // The failure message names the running SDK by scanning the public fields of
                // Build.VERSION_CODES for the first one whose int value equals SDK_INT. If none
                // matches, a NoSuchElementException is thrown before the IllegalStateException is
                // reached.
                fun getVersionString(): String {
                    val versionCodesType = Build.VERSION_CODES::class.java
                    val fields: Array<out Field> = versionCodesType.fields

                    fun getVersionField(): Field {
                        for (field in fields) {
                            if (field.getInt(null) == Build.VERSION.SDK_INT) {
                                return field
                            }
                        }
                        throw NoSuchElementException(StringCodec.decode("", '^', 't', '\u0001'))
                    }

                    val versionField = getVersionField()
                    return versionField.name
                }
                val str1 = getVersionString()
                throw IllegalStateException(StringBuilder(StringCodec.decode("", 'J', '\u00c4', '\u0000')).append(str1).toString())
            }
        }
    }
}
