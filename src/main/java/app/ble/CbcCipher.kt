package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-CBC with the device's key ([DeviceSource.getKey]) and a random IV. */
class CbcCipher(private val keySource: DeviceSource) : CipherEngine {

    override fun encrypt(data: ByteArray, alias: String?): CipherText {
        val iv = ByteArray(DeviceSource.BLOCK_SIZE).also { SecureRandom().nextBytes(it) }
        return try {
            CipherText(run(Cipher.ENCRYPT_MODE, iv, data), iv, alias)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    override fun decrypt(cipherText: CipherText): ByteArray {
        return try {
            run(Cipher.DECRYPT_MODE, cipherText.ivBytes(), cipherText.dataBytes())
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    private fun run(mode: Int, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(keySource.getKey(), "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
