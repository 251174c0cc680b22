package app.ble

/** Encrypts stored data as [CipherText] and decrypts it back. */
interface CipherEngine {

    fun encrypt(data: ByteArray, alias: String?): CipherText

    fun decrypt(cipherText: CipherText): ByteArray
}
