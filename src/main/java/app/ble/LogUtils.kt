package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun identityHex(value: Any?): String {
    return toPaddedHex(System.identityHashCode(value))
}

// Logger named after T's simple name and the identity hash of the instance
private inline fun <reified T> instanceLogger(value: T): Logger {
    val name = T::class.java.simpleName ?: StringCodec.decode("", 171.toChar(), 250.toChar(), 1.toChar())
    return LoggerFactory.getLogger("$name-${identityHex(value)}")
}

private inline fun <reified T> objectLogger(instance: T): Logger {
    return LoggerFactory.getLogger(T::class.java)!!
}

fun toPaddedHex(value: Int): String {
    return value.toLong().and(4294967295L).toString(16).padStart(8, '0')
}
