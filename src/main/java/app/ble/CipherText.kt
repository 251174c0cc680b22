package app.ble

import org.bouncycastle.util.encoders.Base64

/** Encrypted data and its IV as stored text, with the alias of the key where there is one. */
class CipherText(
    private val data: String?,
    private val dataEncoding: Encoding,
    private val iv: String?,
    private val ivEncoding: Encoding,
    val alias: String?,
) {
    constructor(data: ByteArray, iv: ByteArray, alias: String?) :
        this(Encoding.DEFAULT.encode(data), Encoding.DEFAULT, Encoding.DEFAULT.encode(iv), Encoding.DEFAULT, alias)

    fun getData(): String? = data

    fun getIv(): String? = iv

    fun dataBytes(): ByteArray = dataEncoding.decode(data!!)

    fun ivBytes(): ByteArray = ivEncoding.decode(iv!!)

    enum class Encoding {
        DEFAULT;

        fun encode(bytes: ByteArray): String = Base64.toBase64String(bytes)

        fun decode(text: String): ByteArray = Base64.decode(text)
    }
}
