/*
 * Converts between hex strings and bytes with HexUtils, and packs a UUID into 16 big-endian bytes,
 * most significant half first.
 */
package app.ble

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun hexToBytes(value: String): ByteArray {
    return HexUtils.toBytes(value)
}

fun bytesToHex(value: ByteArray): String {
    return HexUtils.toHex(value)
}

fun uuidToBytes(uuid: UUID): ByteArray {
    return ByteBuffer.wrap(ByteArray(16))
        .putLong(uuid.mostSignificantBits)
        .putLong(uuid.leastSignificantBits)
        .array()
}
