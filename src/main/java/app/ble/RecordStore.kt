package app.ble

/** The SDK events a record store reports. */
typealias BleEvent = LogEvent

/** A record a [RecordStore] keeps: the encrypted form of a list of byte arrays. */
interface Record

/**
 * A store that turns byte arrays into one record ([importRecords]) and back ([exportRecords]);
 * [encode] and [decode] are its record's form.
 */
interface RecordStore {

    fun exportRecords(record: Record): Array<ByteArray>

    fun importRecords(records: Array<ByteArray>, clientName: String?): Record

    fun serializeToBytes(record: Record): ByteArray

    fun encode(record: Record): ByteArray

    fun decode(bytes: ByteArray, clientName: String?): Record

    /** A record that could not be encrypted or decrypted. */
    class ErrorEvent(type: Type) : BaseLogEvent(LogEvent.EventType.ERROR, "type" to type.name) {
        enum class Type { ENCRYPTION_FAILED, DECRYPTION_FAILED }
    }
}

/** The key that encrypts the records is not usable. */
class InvalidKeyEvent : BaseLogEvent(LogEvent.EventType.ERROR, "type" to "INVALID_KEY")
