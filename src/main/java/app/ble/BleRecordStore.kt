/*
 * Defines a base record store that turns an encrypted record into an array of byte records and
 * back, leaving encrypt and decrypt to subclasses. Export decrypts, reads the bytes as text,
 * splits on a decoded separator and Base64-decodes each piece; import runs the same steps in
 * reverse. Failures are reported through the mobile keys connection listener before an
 * ApiException is thrown.
 */
package app.ble

import app.ble.RecordStore.ErrorEvent
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base class for record stores that export and import records as Base64-encoded byte arrays.
 */
abstract class BleRecordStore : RecordStore {

    private val logger: Logger = LoggerFactory.getLogger(BleRecordStore::class.java)

    /**
     * Empty decrypted bytes give an empty string, which splits to one empty piece that is then
     * dropped, so the result is an empty array.
     */
    override fun exportRecords(record: Record): Array<ByteArray> {
        return try {
            // convert the bytes to a String
            // split it into records and decode each one from Base64
            fromBase64List(splitRecords(String(decrypt(record))))
        } catch (e: UnsupportedEncodingException) {
            reportEvent(ErrorEvent(ErrorEvent.Type.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            reportEvent(ErrorEvent(ErrorEvent.Type.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            // Failures from the subclass decrypt are reported here too, then rethrown unchanged.
            reportEvent(ErrorEvent(ErrorEvent.Type.DECRYPTION_FAILED))
            throw e
        }
    }

    /**
     * An empty records array joins to an empty string, so an empty payload is encrypted; export
     * turns that back into an empty array. The text is converted with the platform default
     * charset, as in export.
     */
    override fun importRecords(records: Array<ByteArray>, alias: String?): Record {
        return try {
            // encode each record as Base64
            // join them into a single String
            val recordsString = joinRecords(toBase64List(records))

            // convert the String to bytes
            encrypt(recordsString.toByteArray(), alias)
        } catch (e: UnsupportedEncodingException) {
            reportEvent(ErrorEvent(ErrorEvent.Type.ENCRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportEvent(ErrorEvent(ErrorEvent.Type.ENCRYPTION_FAILED))
            throw e
        }
    }

    @Throws(ApiException::class)
    override fun serializeToBytes(record: Record): ByteArray {
        return try {
            decrypt(record)
        } catch (e: ApiException) {
            // Only a wrapped InvalidKeyException triggers the extra report; the exception is
            // rethrown in every case.
            if (e.cause is InvalidKeyException) {
                reportEvent(DefaultPropertyGroup())
            }
            throw e
        }
    }

    /**
     * The event is dropped silently when the mobile keys instance is not an InternalMobileKeys or
     * has no connection listener.
     */
    private fun reportEvent(event: LogEvent) {
        (MobileKeysApi.getInstance().mobileKeys as? InternalMobileKeys)
            ?.connectionListener()?.onResponse(event)
    }

    /****************************************************************************************************************
     * Encoding and decoding helper methods.
     ** */

    private fun toBase64List(records: Array<ByteArray>): List<String> =
        records.map { Base64.toBase64String(it) }

    private fun fromBase64List(records: List<String>): Array<ByteArray> =
        records.map { Base64.decode(it) }.toTypedArray()

    private fun joinRecords(records: List<String>): String {
        return records.joinToString(StringCodec.decodeShort("]", 'X', '\u0000'))
    }

    /**
     * Trailing empty pieces, such as those left by a trailing separator, are removed, so they
     * never reach the Base64 decoder.
     */
    private fun splitRecords(storage: String): List<String> {
        return storage.split(StringCodec.decode("\u001e", '\u00e3', ')', '\u0002')).dropLastWhile { it.isEmpty() }
    }
}
