package app.ble

/** A record a [RecordStore] keeps: the encrypted form of a list of byte arrays. */
interface Record

/**
 * A store that turns byte arrays into one record ([importRecords]) and back ([exportRecords]);
 * [decrypt] and [encrypt] turn its record into bytes and back.
 */
interface RecordStore {

    fun exportRecords(record: Record): Array<ByteArray>

    fun importRecords(records: Array<ByteArray>, alias: String?): Record

    fun serializeToBytes(record: Record): ByteArray

    fun decrypt(record: Record): ByteArray

    fun encrypt(bytes: ByteArray, alias: String?): Record

    /** A record that could not be encrypted or decrypted. */
    class ErrorEvent(type: Type) : BaseLogEvent(LogEvent.EventType.ERROR, "type" to type.name) {
        enum class Type { ENCRYPTION_FAILED, DECRYPTION_FAILED }
    }
}
