package app.ble

/** StringCodec's two transforms as top-level functions, for the Kotlin callers that use them unqualified. */
fun decodeShort(s: String, key: Char, index: Char): String = StringCodec.decodeShort(s, key, index)

fun decode(s: String, key1: Char, key2: Char, index: Char): String = StringCodec.decode(s, key1, key2, index)
