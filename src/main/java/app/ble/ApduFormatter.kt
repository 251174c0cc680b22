/*
 * Turns Seos APDU commands and responses into one-line readable descriptions for logs. Raw bytes
 * come in through describeApduBytes or describeResponseBytes and are parsed into ApduCommand or
 * ApduResult. They then go to formatCommand or formatResult, which build text from labels decoded
 * by StringCodec. formatCommand builds template commands with SeosApduFactory, compares their
 * headers with the incoming command, and takes the first match in order. It then adds payload
 * details such as TLV contents, OIDs or leading hex. Each public entry point catches any Exception
 * and returns a fallback string made of the stack trace text and the input's hex.
 */
package app.ble

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.Arrays

object ApduFormatter {

    private val logger: Logger = LoggerFactory.getLogger(ApduFormatter::class.java)

    /**
     * Compared with the first payload byte in the getDataCommand branch. On a match the first two
     * bytes are skipped and the rest is printed as hex.
     */
    private var tagListTag = 0x5C

    /**
     * Second first-byte marker for the getDataCommand branch. On a match only the first byte is
     * skipped.
     */
    private var tagAlternate = 0x4D

    /**
     * Passed to the factory only to build template commands. Only their headers, or the first
     * three header bytes, are compared with the real command.
     */
    private var keyReference = 1.toByte()

    @JvmStatic
    fun describeApduBytes(apdu: ByteArray): String {
        // A parse failure of the raw bytes also lands in this catch, so malformed input is
        // reported with its full hex instead of being thrown to the caller.
        return try { describeCommand(ApduCommand.parse(apdu)) }
        catch (e: Exception) {
            StringCodec.decodeShort("", 'e', '\u0000') + stackTraceToString(e) +
                StringCodec.decodeShort("", 'i', '\u0003') + HexUtils.toHex(apdu) +
                StringCodec.decodeShort("", '\u00f2', '\u0002')
        }
    }

    @JvmStatic
    fun describeCommand(command: ApduCommand): String {
        // Errors inside formatCommand come here, such as a null payload hitting !! or a value
        // shorter than 16 hex characters hitting substring. The fallback then shows the command's
        // own hex.
        return try { formatCommand(command) }
        catch (e: Exception) {
            StringCodec.decodeShort("", '\u00e8', '\u0000') + stackTraceToString(e) +
                StringCodec.decodeShort("", '\u0091', '\u0001') + command.toHexString() +
                StringCodec.decodeShort("", '\u00ba', '\u0004')
        }
    }

    @JvmStatic
    fun describeResponseBytes(responseData: ByteArray): String {
        // Construction of ApduResult from the bytes is inside the try, so bytes it rejects are
        // reported with their hex.
        return try { describeResult(ApduResult(responseData)) }
        catch (e: Exception) {
            StringCodec.decode("", '\u008d', '6', '\u0001') + stackTraceToString(e) +
                StringCodec.decodeShort("", '\u00be', '\u0002') + HexUtils.toHex(responseData) +
                StringCodec.decodeShort("", '\u0091', '\u0002')
        }
    }

    @JvmStatic
    fun describeResult(result: ApduResult): String {
        // formatResult throws when either status marker is missing from the status text, and that
        // case is reported here.
        return try { formatResult(result) }
        catch (e: Exception) {
            StringCodec.decodeShort("", 'O', '\u0005') + stackTraceToString(e) +
                StringCodec.decode("", '\u00a7', 'r', '\u0003')
        }
    }

    private fun formatCommand(command: ApduCommand): String {
        // Computed once and put in front of every branch's text, so the secure-messaging and
        // chaining flags appear whatever the command type.
        val prefix = commandFlagPrefix(command)
        // Loose match: a full header match, or equal CLA, INS and P1 with any P2.
        val headerMatch = { cmd: ApduCommand -> headerMatchesClass(cmd, command) }
        // Strict match on all four header bytes.
        val headerMatchExact = { cmd: ApduCommand -> headerMatches(cmd, command) }

        // Branches are tried top to bottom and the first true one wins. Because headerMatch also
        // accepts commands that differ only in P2, reordering branches can change which label a
        // command gets.
        return when {
            headerMatch(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())) ->
                prefix + StringCodec.decode("", ':', '\u0080', '\u0001') + HexUtils.toHex(command.data)

            // adfNames is empty because only the template's header is compared. The real payload
            // is then read as TLV, and a null payload throws into describeCommand's fallback.
            headerMatch(SeosApduFactory.selectAdfCommand(keyReference, adfNames)) ->
                prefix + StringCodec.decode("", '\u00f7', 'l', '\u0001') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.listAdfCommand(false, false)) -> {
                // Reads bit 0 and bit 1 of P2 as tested by BitOperation. The both-set case is
                // checked first so it is not swallowed by the single-bit cases. With neither bit
                // set, no flag text is added.
                val flags = when {
                    BitOperation.isBitSet(command.header[3], 0) && BitOperation.isBitSet(command.header[3], 1) ->
                        StringCodec.decodeShort("", 'T', '\u0005')
                    BitOperation.isBitSet(command.header[3], 0) -> StringCodec.decode("", '9', '\u00f3', '\u0002')
                    BitOperation.isBitSet(command.header[3], 1) -> StringCodec.decode("", '\u0012', '\u0098', '\u0001')
                    else -> ""
                }
                prefix + StringCodec.decodeShort("", '\u0007', '\u0000') + flags
            }

            // The format fills in the flag prefix and the raw P2 byte.
            headerMatch(SeosApduFactory.selectGlobalAdfWithResponseCommand(keyReference)) ->
                String.format(StringCodec.decode("", '9', 'A', '\u0000'), prefix, command.header[3])

            headerMatch(SeosApduFactory.selectGlobalAdfCommand()) ->
                prefix + StringCodec.decode("", '#', '\u00ed', '\u0000')

            headerMatch(SeosApduFactory.getChallengeCommand(keyReference, byteArrayOf())) -> {
                // The command payload is parsed as a response template. This gives null when there
                // is no payload or it fails to parse, and then no tag label is shown.
                val responseData = parseResponseData(command)
                val challengeTag = when {
                    // Tag 81 is checked before tag 82, so a payload with both gets the tag-81
                    // label.
                    responseData?.containsTag(ResponseTemplate.TAG_81) == true -> StringCodec.decodeShort("", 'c', '\u0000')
                    responseData?.containsTag(ResponseTemplate.TAG_82) == true -> StringCodec.decodeShort("", '\u0015', '\u0002')
                    else -> ""
                }
                String.format(StringCodec.decodeShort("", '\u001e', '\u0002'), prefix, challengeTag, command.header[3], HexUtils.toHex(command.data))
            }

            headerMatch(SeosApduFactory.getDataCommand(ByteArray(0))) -> {
                val cmdData = command.data
                val dataTag = when {
                    // hasData is tested first, so cmdData[0] is never read on an empty payload.
                    // For example, payload 5C 02 AB CD prints the label followed by ABCD.
                    hasData(command) && cmdData[0].toInt() == tagListTag ->
                        StringCodec.decodeShort("", 'z', '\u0001') + HexUtils.toHex(Arrays.copyOfRange(cmdData, 2, cmdData.size))
                    // For example, payload 4D 01 02 prints the label followed by 0102.
                    hasData(command) && cmdData[0].toInt() == tagAlternate ->
                        StringCodec.decodeShort("", 'X', '\u0004') + HexUtils.toHex(Arrays.copyOfRange(cmdData, 1, cmdData.size))
                    else -> ""
                }
                prefix + StringCodec.decodeShort("", '\u00e4', '\u0003') + dataTag
            }

            headerMatch(SeosApduFactory.putDataCommand()) -> {
                // Gives an empty string when there is no payload or the first object cannot be
                // read, and then the suffix label is left out too.
                val obj = describeObject(command)
                val objSuffix = if (obj.isNotEmpty()) StringCodec.decode("", '\u0082', '\u000c', '\u0002') + obj else ""
                prefix + StringCodec.decodeShort("", '\r', '\u0005') + objSuffix
            }

            headerMatch(SeosApduFactory.amrCommand()) ->
                prefix + StringCodec.decodeShort("", 'n', '\u0000') + HexUtils.toHex(command.data)

            headerMatch(SeosApduFactory.removeApplicationCommand(emptyOid)) ->
                prefix + StringCodec.decodeShort("", '\u00f6', '\u0005') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)) -> {
                // Le is shown only when the command carries one.
                val le = if (command.le != null) String.format(StringCodec.decode("", 'u', 'p', '\u0002'), command.le) else ""
                prefix + StringCodec.decode("", '=', '\u00c2', '\u0003') + le
            }

            // This branch and the next four need an exact four-byte header match. emptyOid only
            // supplies a template payload.
            headerMatchExact(SeosApduFactory.activateAdfCommand(emptyOid.seosData(), false)) ->
                prefix + StringCodec.decodeShort("", 'N', '\u0005') + formatTlvBytes(command.data!!)

            headerMatchExact(SeosApduFactory.activateGlobal()) ->
                prefix + StringCodec.decodeShort("", 'k', '\u0004')

            headerMatchExact(SeosApduFactory.activateGlobalOneTime()) ->
                prefix + StringCodec.decodeShort("", '\u0003', '\u0005')

            headerMatchExact(SeosApduFactory.deactivateAdfCommand(emptyOid.seosData(), false)) ->
                prefix + StringCodec.decodeShort("", 's', '\u0000') + formatTlvBytes(command.data!!)

            headerMatchExact(SeosApduFactory.deactivateGlobalCommand()) ->
                prefix + StringCodec.decodeShort("", 'i', '\u0002')

            headerMatch(SeosApduFactory.akeCommand(keyReference)) -> {
                val responseData = parseResponseData(command)
                var epkStr = ""
                // Both tag A0 and tag 81 must be present. Each value is cut to its first 16 hex
                // characters, which is 8 bytes. A shorter value makes substring throw into the
                // describeCommand fallback.
                if (responseData != null && responseData.containsTag(SeosTag(0xA0)) && responseData.containsTag(
                        ResponseTemplate.TAG_81
                    )
                ) {
                    epkStr = StringCodec.decode("", 'R', '\u001d', '\u0002') +
                        HexUtils.toHex(responseData.getValue(SeosTag(0xA0))).substring(0, 16) +
                        StringCodec.decodeShort("", 'T', '\u0001') +
                        HexUtils.toHex(responseData.getValue(ResponseTemplate.TAG_81)).substring(0, 16) +
                        StringCodec.decodeShort("", 'r', '\u0000')
                }
                String.format(StringCodec.decode("", '\u0096', '\u0091', '\u0000'), prefix, epkStr, command.header[3])
            }

            headerMatch(SeosApduFactory.generalAuthenticateEcc(keyReference)) -> {
                val respData = parseResponseData(command)
                var tagStr = ""
                respData?.let {
                    // Tag 81 wins over tag 80 when both are present. Only the first 8 bytes of the
                    // chosen value are shown.
                    tagStr = when {
                        it.containsTag(ResponseTemplate.TAG_81) ->
                            StringCodec.decode("", 'D', '\n', '\u0003') +
                                HexUtils.toHex(it.getValue(ResponseTemplate.TAG_81)).substring(0, 16) +
                                StringCodec.decode("", 'Z', '\u0088', '\u0000')
                        it.containsTag(ResponseTemplate.TAG_80) ->
                            StringCodec.decode("", '\r', '\u00e5', '\u0000') +
                                HexUtils.toHex(it.getValue(ResponseTemplate.TAG_80)).substring(0, 16) +
                                StringCodec.decodeShort("", '0', '\u0005')
                        else -> ""
                    }
                }
                String.format(StringCodec.decodeShort("", '\u00ac', '\u0001'), prefix, tagStr, command.header[3])
            }

            headerMatch(SeosApduFactory.generalAuthenticateEccTerminalMode(keyReference)) -> {
                val respData = parseResponseData(command)
                var tagStr = ""
                var rHex = ""
                respData?.let {
                    tagStr = when {
                        // The whole payload's hex is compared with a fixed decoded value before
                        // any tag is examined. A payload equal to it gets its own label even if it
                        // also holds tag 81 or 80.
                        HexUtils.toHex(command.data) == StringCodec.decode("", '\u0084', '"', '\u0003') ->
                            StringCodec.decodeShort("", 'e', '\u0001')
                        it.containsTag(ResponseTemplate.TAG_81) -> {
                            // rHex keeps the full hex, but only its first 16 characters go into
                            // the text.
                            rHex = HexUtils.toHex(it.getValue(ResponseTemplate.TAG_81))
                            StringCodec.decode("", '\u00e0', '\u0091', '\u0002') + rHex.substring(0, 16) +
                                StringCodec.decodeShort("", 'M', '\u0004')
                        }
                        it.containsTag(ResponseTemplate.TAG_80) -> {
                            rHex = HexUtils.toHex(it.getValue(ResponseTemplate.TAG_80))
                            StringCodec.decodeShort("", '\u00cc', '\u0005') + rHex.substring(0, 16) +
                                StringCodec.decodeShort("", '\u00fd', '\u0002')
                        }
                        else -> ""
                    }
                }
                String.format(StringCodec.decodeShort("", '\u00c7', '\u0003'), prefix, tagStr, command.header[3])
            }

            headerMatch(SeosApduFactory.adminSelectAdfCommand(adfNames)) ->
                prefix + StringCodec.decode("", '6', '\u00cc', '\u0003') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.clearFileSystemCommand()) ->
                prefix + StringCodec.decodeShort("", ',', '\u0002')

            // Only the header is matched, so the template's empty payload does not matter. The
            // real payload is printed as hex.
            headerMatch(SeosApduFactory.initializeFileSystemCommand(byteArrayOf())) ->
                prefix + StringCodec.decode("", '\u00f1', '6', '\u0003') + HexUtils.toHex(command.data)

            else -> prefix + StringCodec.decodeShort("", '\u00ea', '\u0000') + command.toHexString()
        }
    }

    private fun formatResult(result: ApduResult): String {
        // Counts the response data in bytes. It is left empty when the result has no data.
        val dataLen = if (result.hasData()) String.format(StringCodec.decodeShort("", '{', '\u0004'), result.data().size) else ""
        val statusFull = result.status().toString()
        // Cuts the status text between two decoded markers and then rewrites fragments of it. If
        // indexOf returns -1 for either marker, substring throws and describeResult's fallback is
        // used.
        val statusLabel = statusFull.substring(
            statusFull.indexOf(StringCodec.decodeShort("", '=', '\u0005')),
            statusFull.indexOf(StringCodec.decodeShort("", '\u0012', '\u0000'))
        ).replace(StringCodec.decodeShort("", 'h', '\u0005'), "")
            .replace(StringCodec.decodeShort("", '\u00db', '\u0000'), "")
            .replace(StringCodec.decodeShort("", '[', '\u0005'), StringCodec.decode("", '*', '\u00d4', '\u0000'))
        // The readable label is followed by the status word in hex and then the optional data
        // length.
        return statusLabel + StringCodec.decodeShort("", 'X', '\u0003') + result.status().toHexString() +
            StringCodec.decodeShort("", '\u00dd', '\u0002') + dataLen
    }

    // Reads the TLV objects one after another and joins their printable forms.
    private fun formatTlvBytes(bytes: ByteArray): String {
        return try {
            val stream = SeosInputStream(bytes)
            // The sequence ends at the first null from readObject. mapNotNull drops objects whose
            // formatting failed. An IOException at any point discards everything already read and
            // returns only the failure marker.
            generateSequence { readNextObject(stream) }
                .mapNotNull(ApduFormatter::formatObjectIfPresent)
                .joinToString(StringCodec.decodeShort("", '\u00a6', '\u0003'))
        } catch (e: IOException) { StringCodec.decodeShort("", '\u009b', '\u0000') }
    }

    private fun describeObject(command: ApduCommand): String {
        val obj = parseObject(command) ?: return ""
        // Shows the tag number of the first object and the hex of its data.
        return String.format(StringCodec.decodeShort("", '\u0087', '\u0004'), obj.seosTag().tag(), HexUtils.toHex(obj.seosData()))
    }

    private fun parseObject(command: ApduCommand): SeosObject? {
        if (!hasData(command)) return null
        // Only the first object of the payload is read, and any objects after it are ignored.
        return try { SeosInputStream(command.data).readObject() }
        catch (e: IOException) { null }
    }

    private fun parseResponseData(command: ApduCommand): ResponseTemplate? {
        if (!hasData(command)) return null
        // Any exception maps to null, so a payload that cannot be parsed only hides the tag
        // details and does not fail the whole description.
        return try { ResponseTemplate.parse(command.data) }
        catch (e: Exception) { null }
    }

    /**
     * Both null and zero-length payloads count as no data.
     */
    private fun hasData(command: ApduCommand): Boolean =
        command.data != null && command.data.isNotEmpty()

    private fun commandFlagPrefix(command: ApduCommand): String {
        // The combined case is tested first, because either single-flag test would otherwise match
        // a chained secure-messaging command.
        return if (command.usesSecureMessaging() && command.isChained) StringCodec.decode("", '\u00ca', '\u00e9', '\u0000')
        else if (command.isChained) StringCodec.decode("", '\n', ',', '\u0001')
        else if (command.usesSecureMessaging()) StringCodec.decode("", '\u00ab', '\u00af', '\u0002')
        else ""
    }

    // Matches on the whole header, or on its first three bytes only.
    private fun headerMatchesClass(candidate: ApduCommand, command: ApduCommand): Boolean {
        // The copy is built with the command's own secure-messaging and chaining flags, so the
        // candidate header is formed under the same flags before comparing.
        val candidateWithoutDataAndLe =
            candidate.copyWithoutData(command.usesSecureMessaging(), command.isChained).header
        val commandHeader = command.header
        if (java.util.Arrays.equals(commandHeader, candidateWithoutDataAndLe)) return true
        // Ignores P2, so a command whose P2 carries options or a reference still matches its
        // template. Both headers need at least three bytes here.
        return java.util.Arrays.equals(
            byteArrayOf(candidateWithoutDataAndLe[0], candidateWithoutDataAndLe[1], candidateWithoutDataAndLe[2]),
            byteArrayOf(commandHeader[0], commandHeader[1], commandHeader[2])
        )
    }

    /**
     * All four bytes must be equal, so commands that share CLA, INS and P1 but differ in P2 are
     * told apart.
     */
    private fun headerMatches(candidate: ApduCommand, command: ApduCommand): Boolean {
        val candidateWithoutDataAndLe =
            candidate.copyWithoutData(command.usesSecureMessaging(), command.isChained).header
        return java.util.Arrays.equals(command.header, candidateWithoutDataAndLe)
    }

    internal fun oidToString(oid: Oid): String {
        // The OID's TLV encoding is parsed by BouncyCastle and returned in dotted-number form.
        return ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id
    }

    // A read error is left to formatTlvBytes, which shows the failure marker.
    private fun readNextObject(stream: SeosInputStream): SeosObject? {
        return stream.readObject()
    }

    /**
     * An Oid is shown in dotted form and any other object as the hex of its data.
     */
    private fun formatObjectIfPresent(obj: SeosObject): String? {
        return try {
            (obj as? Oid)?.let { oidToString(it) } ?: HexUtils.toHex(obj.seosData())
        } catch (e: RuntimeException) { null }
    }

    /**
     * Empty names used only to build the select-ADF templates, whose payload plays no part in
     * header matching.
     */
    private var adfNames: Array<ByteArray> = arrayOf()

    /**
     * Zero-length OID used only as template payload for the remove, activate and deactivate
     * templates.
     */
    private val emptyOid = Oid(byteArrayOf())
}
