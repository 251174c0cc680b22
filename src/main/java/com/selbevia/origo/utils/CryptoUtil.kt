/*
 * Holds string helpers: a lowercase SHA-1 hex digest of UTF-8 text, and decoding of bytes as
 * ISO-8859-1.
 */
package com.selbevia.origo.utils

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale

fun sha1HashInHex(toHash: String): String {
    try {
        val md: MessageDigest
        md = MessageDigest.getInstance("SHA-1")
        val bytes: ByteArray = toHash.toByteArray(Charset.forName("UTF-8"))
        val digest: ByteArray = md.digest(bytes)
        // SHA-1 gives 20 bytes, which become 40 lowercase hex characters.
        return HexUtils.toHex(digest).lowercase(Locale.getDefault())
    } catch (e: Exception) {
        // Any failure is rethrown unchecked, wrapped in a RuntimeException.
        throw RuntimeException(e)
    }
}

fun bytesToISO8859String(bytes: ByteArray): String {
    return String(bytes, Charset.forName("ISO8859-1"))
}
