/*
 * Gives the key store from SecureKeyStorage through loadKeyStore and through invoke, so the object
 * can be passed wherever a () -> KeyStore is expected.
 */
package app.ble

import java.security.KeyStore

object KeyStoreLoader : () -> KeyStore {

    // Computed values are discarded
    init {
        val forty = fortyValue()
        // With the helpers' constants this works out to 40 * (1 + 40) % 2 = 1640 % 2 = 0.
        val result = forty * (oneValue() + forty) % twoValue()
    }

    fun loadKeyStore(): KeyStore {
        val store = SecureKeyStorage.loadKeyStore()
        val forty = fortyValue()
        val result = forty * (oneValue() + forty) % twoValue()
        return store
    }

    /**
     * Returns the same store as loadKeyStore.
     */
    override fun invoke(): KeyStore {
        val result = ((fortyValue() + oneValue()) * fortyValue()) % twoValue()
        zeroValue()
        return loadKeyStore()
    }

    @JvmStatic
    fun zeroValue() = 0

    @JvmStatic
    fun oneValue() = 1

    @JvmStatic
    fun twoValue() = 2

    @JvmStatic
    fun fortyValue() = 40


}
