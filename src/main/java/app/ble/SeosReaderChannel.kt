package app.ble

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

import java.io.Closeable


import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * SEOS reader channel wrapper.
 * Lazy open; delegates to a MobileKeys reader session.
 */
class SeosReaderChannel(private val mobileKeys: MobileKeys) : ChannelIo, ChannelFactory, Closeable {
    private val logger: Logger = LoggerFactory.getLogger(SeosReaderChannel::class.java)

    private var readerSession: ReaderSession? = null
    private var opened = false

    override fun getName(): String? = null

    override fun hasData(): Boolean = !isOpen() && opened

    override fun transceive(bytes: ByteArray): ByteArray {
        try {
            val processed = processApdu(bytes)
            return processed.responseBytes
        } catch (e: SessionException) {
            throw ProtocolException(e.message)
        }
    }

    override fun isOpen(): Boolean = readerSession?.isSessionOpen ?: false

    override fun receive(): ByteArray? {
        try {
            openSession()
            return null
        } catch (e: SessionException) {
            throw ProtocolException(e.message)
        }
    }

    override fun close() {
        closeSession()
    }

    override fun getStatus(): Int = 0

    override fun build(): ChannelIo = SeosReaderChannel(mobileKeys)

    /**
     * Opens the reader session if not already opened.
     */
    @Throws(SessionException::class)
    fun openSession() {
        if (opened) return
        try {
            readerSession = mobileKeys.openReaderSession()
            opened = true
            // Reader session opened successfully
        } catch (e: MobileKeysException) {
            throw SessionException(StringCodec.decodeShort("", '\u009d', '\u0003'), e, StatusWord.UNKNOWN)
        } catch (e: RuntimeException) {
            throw SessionException(StringCodec.decodeShort("", '\u008d', '\u0001'), e, StatusWord.UNKNOWN)
        }
    }

    /**
     * Closes the reader session, if any, and schedules a MobileKeys readback.
     */
    fun closeSession() {
        readerSession?.close()
        mobileKeys.scheduleReadback()
    }

    /**
     * Schedules a MobileKeys readback.
     */
    fun requestReadback() {
        mobileKeys.scheduleReadback()
    }

    class ApduResponse(val responseBytes: ByteArray, val statusWord: StatusWord)

    /**
     * Process APDU: forward command to reader and return response bytes with their StatusWord.
     *
     * Behaviors:
     * - If no reader session exists: throws SessionException with FILE_NOT_FOUND.
     * - For select-AID commands whose AID is rejected by SelectAidHelper: returns FILE_NOT_FOUND.
     * - For other select-AID commands: selects the SEOS applet on the reader and, if that has status NO_ERROR,
     *   returns the response built by SelectAidHelper; otherwise returns the reader response as-is.
     * - For all other commands: forwards verbatim to the reader session.
     * - If parsing or processing fails with a RuntimeException: returns WRONG_LENGTH.
     */
    @Throws(SessionException::class)
    fun processApdu(apdu: ByteArray): ApduResponse {
        // Builds the trace text; it is not written anywhere.
        StringBuilder(StringCodec.decodeShort("", '\u00bb', '\u0002')).append(HexUtils.toHex(apdu))

        val session = this.readerSession
            ?: throw SessionException(StringCodec.decode("", '\u0015', '\u00f1', '\u0000'), StatusWord.FILE_NOT_FOUND)

        try {
            val parsed = ApduCommand.parse(apdu)

            val result = if (parsed.isSelectAid) {
                val aid = parsed.data
                if (!SelectAidHelper.isSelectableAid(aid)) {
                    HexUtils.toHex(aid)
                    return ApduResponse(responseBytes = StatusWord.FILE_NOT_FOUND.toBytes(), statusWord = StatusWord.FILE_NOT_FOUND)
                }

                // Select the SEOS applet on the reader session.
                val forward = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
                val raw = session.process(forward)
                if (raw.status() == StatusWord.NO_ERROR) {
                    SelectAidHelper.buildFciResponse(aid)
                } else {
                    raw
                }
            } else {
                session.process(parsed)
            }

            StringBuilder(StringCodec.decode("", '\u00f9', '\u000c', '\u0003')).append(result.toHexString())
            return ApduResponse(responseBytes = result.toBytes(), statusWord = result.status())
        } catch (e: RuntimeException) {
            HexUtils.toHex(apdu)
            return ApduResponse(responseBytes = StatusWord.WRONG_LENGTH.toBytes(), statusWord = StatusWord.WRONG_LENGTH)
        }
    }
}
