/*
 * Rewrites an encrypted value kept in private SharedPreferences. result() runs only when one entry
 * exists and a second is still absent. It then decrypts the stored data and IV with a cipher built
 * from DeviceInfo, zero-pads the plaintext to maxBytes and encrypts it again. Finally it commits
 * the new data and IV, reporting SUCCESS, SAVE_FAILED or NOT_FOUND.
 */
package app.ble

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CredentialStore(context: Context) : KeyItem {
    private val context: Context
    private val logger: Logger
    private val preferences: SharedPreferences

    companion object {
        @JvmField
        var prefsName = ""
        @JvmField
        var valueKey = ""
        @JvmField
        var secretKey = ""
        /**
         * Both the length the plaintext is padded to and its exclusive upper bound; the companion
         * init sets it to 32767.
         */
        var maxBytes = 0
            private set

        init {
            prefsName = StringCodec.decode(prefsName, 80.toChar(), 246.toChar(), 1.toChar())
            valueKey = StringCodec.decode(valueKey, 174.toChar(), 37.toChar(), 2.toChar())
            secretKey = StringCodec.decode(secretKey, 134.toChar(), 127.toChar(), 1.toChar())
            maxBytes = Short.MAX_VALUE.toInt()
            maxBytes = 32767
        }
    }

    init {
        this.context = context
        logger = LoggerFactory.getLogger(CredentialStore::class.java)!!
        preferences = context.getSharedPreferences(StringCodec.decodeShort("+9+))16*!+1", 56.toChar(), 2.toChar()), Context.MODE_PRIVATE)
    }

    fun createCipher(): CipherEngine {
        // A new cipher is built on each call, tied to this store's context.
        return CbcCipher(DeviceInfo(context))
    }

    override fun result(): KeyItem.Result {
        // Without this entry nothing is rewritten and the method returns NOT_FOUND.
        if (preferences.getString(StringCodec.decode("(8,,.8?5.:", 63.toChar(), 249.toChar(), 0.toChar()), null) != null) {
            // If the second entry already exists, the method also returns NOT_FOUND.
            val isEmpty = preferences.getString(StringCodec.decode("9I==?IPF?K?JXBTFJKMM", 19.toChar(), 188.toChar(), 0.toChar()), null) == null
            if (isEmpty) {
                val cipher: CipherEngine = createCipher()

                val data = preferences.getString(StringCodec.decodeShort("AQEEGQXNGS", 158.toChar(), 5.toChar()), null)
                val iv = preferences.getString(StringCodec.decodeShort("[k__akrhamalz", 82.toChar(), 5.toChar()), null)
                val decoded = cipher.decrypt(CipherText(data, CipherText.Encoding.DEFAULT, iv, CipherText.Encoding.DEFAULT, null))

                // Shorter values are zero-padded to maxBytes before being encrypted again
                val clipped = if (decoded.size >= maxBytes) {
                    // A plaintext of 32767 bytes or more stops the rewrite here, and nothing is
                    // written.
                    return KeyItem.Result.NOT_FOUND
                } else {
                    // For example, a 100-byte plaintext becomes 32767 bytes, with 32667 trailing
                    // zeros.
                    decoded.copyOf(maxBytes)
                }

                // The IV stored below is read from this result, not from the old IV.
                val ciphertext = cipher.encrypt(clipped, null)
                val editor = preferences.edit()
                editor.putString(StringCodec.decodeShort(".>224>E;4@", 194.toChar(), 5.toChar()), ciphertext.getData())
                editor.putString(StringCodec.decodeShort("@PDDFPWMFRFQ_I[MQRTT", 92.toChar(), 4.toChar()), ciphertext.getIv())
                // commit() writes synchronously and returns whether the write succeeded, so the
                // result can be reported as SAVE_FAILED.
                val committed = editor.commit()
                return if (committed) KeyItem.Result.SUCCESS else KeyItem.Result.SAVE_FAILED
            }
        }
        return KeyItem.Result.NOT_FOUND
    }
}
