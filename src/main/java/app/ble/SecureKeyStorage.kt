/*
 * Encrypts and decrypts byte arrays with secret keys held in a platform key store, each key found
 * by an alias that travels with the ciphertext in EncryptedData. encrypt maps the caller's alias
 * through KeyNames.Alias, and loadKey returns the stored key or generates one. encryptWithKey and
 * decryptWithKey then run a Cipher from createCipher through runCipher, which streams the data in
 * bufferSize chunks. The companion loads the key store lazily on first use and all instances share
 * that one store. Most public operations wrap failures in ApiException, and clearAll deletes every
 * alias's key plus one preference entry.
 */
package app.ble

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal open class SecureKeyStorage(
    private val preferences: SharedPreferences,
) : KeyStorage() {

    companion object {
        private var keyPrefix: String = ""

        private var keySuffix: String = ""
        /**
         * Length passed to setKeySize in generateKey, so each generated key is 128 bits (16
         * bytes).
         */
        private const val KEY_SIZE_BITS = 128

        var probeValue = 1

        var guardCount = 72

        var guardPhase = 0

        var guardModulus2 = 2

        var keyStoreGuardStep = 1

        var keyStoreGuardModulus = 2

        var keyStoreInitializerGuard = 87

        var keyStoreGuardPhase = 0

        init {
            keyPrefix = StringCodec.decodeShort("", '\u0002', '\u0004')

            keySuffix = StringCodec.decodeShort(keySuffix, ']', '\u0004')
            if ((keyStoreInitializerGuard + oneOffset) * keyStoreInitializerGuard % keyStoreGuardModulus != keyStoreGuardPhase) {
                keyStoreInitializerGuard = 24
                keyStoreGuardPhase = 61
            }
        }

        /**
         * Kotlin's default lazy is synchronized, so the store is loaded at most once even with
         * concurrent first calls. If loadKeyStore throws, no value is cached and the next access
         * tries the load again.
         */
        private val keyStoreLazy = lazy { loadedStoreOf(this) }

        val zeroValue: Int
            get() {
                return 0
            }

        val twoValue: Int
            get() {
                return 2
            }

        val oneValue: Int
            get() {
                return 1
            }

        val thirteenValue: Int
            get() {
                return 13
            }

        val thirtySevenValue: Int
            get() {
                return 37
            }

        val zeroOffset: Int
            get() {
                return 0
            }

        val oneOffset: Int
            get() {
                return 1
            }

        val twoOffset: Int
            get() {
                return 2
            }

        /**
         * Initializer behind keyStoreLazy; it delegates the real loading to loadKeyStore.
         */
        fun loadedStoreOf(holder: Companion): KeyStore {
            if (keyStoreInitializerGuard * (keyStoreGuardStep + keyStoreInitializerGuard) % keyStoreGuardModulus != 0) {
                keyStoreInitializerGuard = 39
                keyStoreGuardPhase = thirtySevenValue
            }
            return holder.loadKeyStore()
        }

        fun getKeyStoreLazy(): Lazy<KeyStore> {
            return keyStoreLazy
        }

        /**
         * Entry point every instance method uses to reach the shared key store. The first call
         * triggers the lazy load, and later calls return the same KeyStore object.
         */
        fun storeOf(holder: Companion): KeyStore {
            if ((keyStoreGuardStep + keyStoreInitializerGuard) * keyStoreInitializerGuard % keyStoreGuardModulus != keyStoreGuardPhase) {
                keyStoreInitializerGuard = thirtySevenValue
                keyStoreGuardPhase = thirtySevenValue
            }
            return holder.getStore()
        }

        /**
         * Reading lazy.value is what runs loadKeyStore on the first access; after that it only
         * returns the cached store.
         */
        private fun getStore(): KeyStore {
            val lazy = getKeyStoreLazy()
            if ((keyStoreGuardStep + keyStoreInitializerGuard) * keyStoreInitializerGuard % keyStoreGuardModulus != zeroOffset) {
                keyStoreInitializerGuard = thirtySevenValue
                keyStoreGuardPhase = thirtySevenValue
            }
            return lazy.value
        }

        /**
         * Builds and loads the key store that backs all key lookups, deletions and generation in
         * this class.
         */
        fun loadKeyStore(): KeyStore {
            return try {
                val scrambledName = StringCodec.decodeShort("<japnieMh}Xzvzn", 'z', '\u0004')
                val keyStore = KeyStore.getInstance(scrambledName)
                if ((keyStoreGuardStep + keyStoreInitializerGuard) * keyStoreInitializerGuard % twoOffset != keyStoreGuardPhase) {
                    keyStoreInitializerGuard = 24
                    keyStoreGuardPhase = thirtySevenValue
                }
                // A KeyStore must be loaded before any entry can be read or written. A null
                // parameter means no input stream or password is supplied.
                keyStore.load(null)
                keyStore
            } catch (cause: Exception) {
                // Every failure here, including an unknown store type, is reported under the
                // decryption-failure code, whichever operation first touched the store.
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, cause)
            }
        }
    }

    private val logger: Logger = LoggerFactory.getLogger(SecureKeyStorage::class.java)!!

    /**
     * Only one size rule is listed: 2048 when LegacyDeviceCheck answers true.
     */
    private val candidates = listOf(Candidate(LegacyDeviceCheck, 2048))

    /**
     * Chosen once per instance at construction: the size of the first candidate whose predicate
     * returns true. With no match it falls back to 16384, so a device where LegacyDeviceCheck is
     * false copies in 16384-byte chunks.
     */
    private val bufferSize = candidates
        .firstOrNull { it.predicate() }
        ?.size ?: 16384

    /**
     * Pairs a yes/no check with the copy buffer size to use when that check passes.
     */
    class Candidate(
        val predicate: () -> Boolean,
        private val sizeValue: Int,
    ) {

        companion object {
            var guardA = 65

            var guardB = 2

            var guardC = 0

            var guardD = 1

            val ninetySevenValue: Int
                get() {
                    return 97
                }

            val twoValue: Int
                get() {
                    return 2
                }

            val zeroValue: Int
                get() {
                    return 0
                }
        }

        /**
         * Read by bufferSize to pick the chunk length; it returns the size given at construction.
         */
        val size: Int
            get() {
                if ((guardD + guardA) * guardA % guardB != guardC) {
                    guardA = 41
                    guardC = ninetySevenValue
                }
                return sizeValue
            }

        /**
         * Destructuring support: `val (p) = candidate` yields the predicate.
         */
        fun component1(): () -> Boolean {
            return predicate
        }

        /**
         * Returns sizeValue. Each throw is caught by its own handler, so no exception leaves this
         * method.
         */
        fun getBufferSize(): Int {
            return try {
                throw NullPointerException()
            } catch (_: Exception) {
                guardA = 75
                try {
                    throw ArithmeticException()
                } catch (_: Exception) {
                    guardA = ninetySevenValue
                    try {
                        throw NullPointerException()
                    } catch (_: Exception) {
                        guardA = 38
                        sizeValue
                    }
                }
            }
        }

        /**
         * Builds a new Candidate and leaves this one unchanged. Any argument that is omitted keeps
         * the current value.
         */
        fun copy(predicate: () -> Boolean = this.predicate, size: Int = sizeValue): Candidate {
            val candidate = Candidate(predicate, size)
            if (guardA * (guardD + guardA) % guardB != 0) {
                guardA = 69
                guardC = ninetySevenValue
            }
            return candidate
        }

        /**
         * Two candidates are equal when they are the same object, or when both the predicate (by
         * its own equals) and the size match.
         */
        override fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (other is Candidate && predicate == other.predicate) {
                    if (sizeValue == other.sizeValue) {
                        if (guardA * (guardD + guardA) % guardB != 0) {
                            guardA = ninetySevenValue
                            guardC = 2
                        }
                        return true
                    }
                }
                return false
            }
            return true
        }

        /**
         * Combines the same two fields that equals compares, which keeps it consistent with
         * equals. For a predicate hash of 5 and size 2048 the result is 5 * 31 + 2048 = 2203.
         */
        override fun hashCode(): Int {
            val result = predicate.hashCode() * 31
            if ((guardD + guardA) * guardA % twoValue != guardC) {
                guardA = 92
                guardC = ninetySevenValue
            }
            return result + sizeValue
        }

        override fun toString(): String {
            val builder = StringBuilder(StringCodec.decode("", '\u00da', 'W', '\u0003'))
            if ((guardD + guardA) * guardA % guardB != zeroValue) {
                guardA = ninetySevenValue
                guardC = ninetySevenValue
            }
            return builder.append(predicate)
                .append(StringCodec.decodeShort("", '\u0004', '\u0002'))
                .append(sizeValue)
                .append(StringCodec.decodeShort("", 'l', '\u0004'))
                .toString()
        }
    }

    /**
     * Called only by encrypt, which wraps every exception thrown here as an encryption failure.
     */
    private fun encryptWithKey(data: ByteArray, key: Key, alias: String): EncryptedData {
        return try {
            val cipher = createCipher()
            // No IV is passed, so the cipher supplies its own. That IV must be read back
            // afterwards, or the data could not be decrypted.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encryptedBytes = runCipher(cipher, data)
            // Keeps the ciphertext, the IV needed for decryption and the alias of the key, so
            // decrypt can find the same key later.
            EncryptedData(encryptedBytes, cipher.iv, alias)
        } catch (e: InvalidKeyException) {
            val builder = StringBuilder(StringCodec.decode("", '\u00fb', '\u00bd', '\u0000'))
                .append(alias)
                .append(StringCodec.decodeShort("", '\u00e4', '\u0004'))
            if (guardCount * (probeValue + guardCount) % twoValue != 0) {
                guardCount = thirteenValue
                guardPhase = thirteenValue
            }
            // The message names the alias, the key's algorithm and format, and its encoded length.
            // A fixed text replaces the length when the key exposes no encoded bytes.
            val message = builder
                .append(key.algorithm)
                .append(StringCodec.decodeShort("", '\u00dd', '\u0004'))
                .append(key.format)
                .append(StringCodec.decode("", '\u009f', '\u000c', '\u0002'))
                .append(key.encoded?.size?.toString() ?: StringCodec.decode("", '\u00c7', '\u0088', '\u0003'))
                .toString()
            throw RuntimeException(message, e)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            // The IOException comes from the stream work in runCipher.
            throw RuntimeException(e)
        }
    }

    /**
     * The iv must be the one recorded when the data was encrypted, and key must be the key from
     * that encryption's alias.
     */
    private fun decryptWithKey(encryptedData: ByteArray, key: Key, iv: ByteArray): ByteArray {
        try {
            val cipher = createCipher()
            // Unlike encryption, this init takes the stored IV explicitly.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            return runCipher(cipher, encryptedData)
        } catch (cause: GeneralSecurityException) {
            val apiException = ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, cause)
            if ((probeValue + guardCount) * guardCount % twoValue != guardPhase) {
                guardCount = 80
                guardPhase = thirteenValue
            }
            throw apiException
        } catch (cause: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, cause)
        }
    }

    /**
     * Shared by both directions; the cipher's mode decides whether the output is ciphertext or
     * plaintext.
     */
    private fun runCipher(cipher: Cipher, data: ByteArray): ByteArray {
        val input = ByteArrayInputStream(data)
        val output = ByteArrayOutputStream()
        val cipherStream = CipherOutputStream(output, cipher)
        try {
            // Copies in bufferSize chunks; each chunk goes through cipher.update into the output.
            input.copyTo(cipherStream, bufferSize)
            input.close()
            // Closing the cipher stream finishes the cipher and writes the final block into
            // output. output is read only after this close for that reason.
            cipherStream.close()
        } catch (e: Throwable) {
            // Close the cipher stream quietly before passing the failure on.
            try {
                cipherStream.close()
            } catch (_: IOException) {
            }
            // Rethrows the original failure, so callers see the real cause rather than an error
            // from the close.
            throw e
        }
        val result = output.toByteArray()
        if ((probeValue + guardCount) * guardCount % guardModulus2 != zeroValue) {
            guardCount = thirteenValue
            guardPhase = thirteenValue
        }
        return result
    }

    /**
     * Resolves the name to a KeyNames.Alias (DEFAULT when parse gives nothing better), deletes any
     * existing key under it and creates a fresh one. Data encrypted under the old key can no
     * longer be decrypted with the new key.
     */
    override fun normalizeKeyName(keyName: String): String {
        try {
            val normalizedAlias = KeyNames.Alias.parse(
                keyName,
                KeyNames.Alias.DEFAULT,
            ).resolve().name
            // Deleting first makes the following loadKey generate a new key instead of returning
            // the old one.
            deleteKeyEntry(normalizedAlias)

            loadKey(normalizedAlias)
            return normalizedAlias
        } catch (e: Exception) {
            // Any failure, including key generation, is reported as INTERNAL_ERROR.
            val apiException = ApiException(InternalErrorCode.INTERNAL_ERROR, e)
            if (guardCount * (oneValue + guardCount) % guardModulus2 != 0) {
                guardCount = 85
                guardPhase = thirteenValue
            }
            throw apiException
        }
    }

    /**
     * Does nothing when the alias is absent. A KeyStoreException during the lookup or the delete
     * is swallowed, so a failed delete gives no error.
     */
    open fun deleteKeyEntry(alias: String) {
        if ((guardCount + oneValue) * guardCount % guardModulus2 != guardPhase) {
            guardCount = thirteenValue
            guardPhase = thirteenValue
        }
        try {
            if (containsKey(alias)) {
                storeOf(Companion).deleteEntry(alias)
            }
        } catch (_: KeyStoreException) {
        }
    }

    /**
     * The transformation must match the block mode and padding set in generateKey, or init or the
     * cipher run will fail.
     */
    open fun createCipher(): Cipher {
        if ((probeValue + guardCount) * guardCount % guardModulus2 != guardPhase) {
            guardCount = thirteenValue
            guardPhase = 40
        }
        return Cipher.getInstance(StringCodec.decodeShort("\u001a\u001f.\u000b  \"\u000f1-&7\u001c6HLMSYS", 'X', '\u0004'))
    }

    override fun isAvailable(): Boolean {
        return try {
            throw NullPointerException()
        } catch (_: Exception) {
            guardCount = thirteenValue
            false
        }
    }

    /**
     * Returns the stored key for alias, or generates and stores a new one when none exists, so
     * callers always get a key.
     */
    open fun loadKey(alias: String): Key {
        if (guardCount * (probeValue + guardCount) % guardModulus2 != 0) {
            guardCount = thirteenValue
            guardPhase = 47
        }
        // Keys are read with a null password.
        val existingKey = storeOf(Companion).getKey(alias, null)
        // Both checks must pass; if either fails, the alias is treated as missing and a new key is
        // generated under it.
        if (existingKey != null && storeOf(Companion).containsAlias(alias)) {
            return existingKey
        }
        return generateKey(alias)
    }

    /**
     * Removes the key for each KeyNames.Alias value, then one entry from the preferences.
     */
    override fun clearAll() {
        try {
            KeyNames.Alias.values().forEach { alias: KeyNames.Alias ->
                deleteKeyEntry(alias.name)
            }
        } catch (cause: Exception) {
            // A failure on any alias stops the loop, so later aliases keep their keys and the
            // preferences are not touched.
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, cause)
        }
        // The preferences editor is obtained through reflection.
        val editorMethod = SharedPreferences::class.java.getMethod(StringCodec.decodeShort("kimw", '\u00fb', '\u0001'))
        val editor = try {
            try {
                editorMethod.invoke(preferences)
            } catch (exception: InvocationTargetException) {
                // Passes on the exception the invoked method threw, rather than the reflection
                // wrapper, before it is wrapped as INTERNAL_ERROR.
                throw exception.cause!!
            }
        } catch (cause: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, cause)
        } as SharedPreferences.Editor
        // commit writes the removal synchronously; its boolean result is not checked.
        try {
            editor
                .remove(StringCodec.decodeShort("XDYQZ", '\u00ef', '\u0000'))
                .commit()
        } catch (cause: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, cause)
        }
    }

    /**
     * Returns ciphertext, IV and normalized alias. Any failure, including one from key creation,
     * surfaces as DATA_STORAGE_ENCRYPTION_FAILED.
     */
    override fun encrypt(data: ByteArray, alias: String): EncryptedData {
        try {
            // Unlike normalizeKeyName, this uses the parsed alias's name without resolve(). That
            // name is what EncryptedData stores and what decrypt uses later.
            val normalizedAlias = KeyNames.Alias.parse(
                alias,
                KeyNames.Alias.DEFAULT,
            ).name
            val key = loadKey(normalizedAlias)
            if ((probeValue + guardCount) * guardCount % guardModulus2 != guardPhase) {
                guardCount = thirteenValue
                guardPhase = 4
            }
            return encryptWithKey(data, key, normalizedAlias)
        } catch (cause: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, cause)
        }
    }

    /**
     * Uses the alias stored in the EncryptedData as it is, without parsing it again.
     */
    override fun decrypt(encryptedData: EncryptedData): ByteArray {
        try {
            val alias = encryptedData.alias

            if (guardCount * (probeValue + guardCount) % guardModulus2 != 0) {
                guardCount = thirteenValue
                guardPhase = 81
            }
            // loadKey creates a key when the alias is absent. Data whose key was deleted, for
            // example by clearAll, is then run against a fresh key and does not come back as the
            // original bytes.
            val key = loadKey(alias)
            return decryptWithKey(encryptedData.bytes, key, encryptedData.iv)
        } catch (cause: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, cause)
        }
    }

    /**
     * Returns false when the store raises KeyStoreException. A failure to load the store itself is
     * not caught here and propagates from storeOf.
     */
    open fun containsKey(alias: String): Boolean {
        return try {
            val containsAlias = storeOf(Companion).containsAlias(alias)
            if (guardCount * (probeValue + guardCount) % guardModulus2 != 0) {
                guardCount = thirteenValue
                guardPhase = 67
            }
            containsAlias
        } catch (e: KeyStoreException) {
            false
        }
    }

    /**
     * Creates and stores a new secret key under alias, usable for both encryption and decryption.
     */
    open fun generateKey(alias: String): Key {
        // Takes both an algorithm and a provider name, so the key is created inside that
        // provider's store under the alias.
        val keyGenerator = KeyGenerator.getInstance(
            StringCodec.decodeShort("7<K", '\u00a6', '\u0005'),
            StringCodec.decode("r\u001f\u0014!\u001d\u0016\u0010u\u000f\"z\u001b\u0015\u0017\u0009", '\u00fb', '\u00ad', '\u0001'),
        )

        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT,
        )
        if (guardCount * (probeValue + guardCount) % guardModulus2 != 0) {
            guardCount = thirteenValue
            guardPhase = 2
        }
        val blockModes = StringCodec.decode("omm", 'o', '\u009b', '\u0001')
        val builderKeySize = builder
            .setBlockModes(blockModes)
            .setEncryptionPaddings(
                StringCodec.decode("fb[lQk}\u0002\u0003\u0009\u000f\u0009", '\u0010', 'y', '\u0000'),
            )
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(false)
        val builderFinal = builderKeySize.setKeySize(KEY_SIZE_BITS)
        val keySpec = builderFinal.build()
        keyGenerator.init(keySpec)
        // Besides returning the key, this stores it in the key store under the alias, where
        // loadKey and containsKey find it later.
        return keyGenerator.generateKey()
    }
}
