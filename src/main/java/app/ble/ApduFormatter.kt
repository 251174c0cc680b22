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

    private var tagListTag = 0x5C

    private var tagAlternate = 0x4D

    private var keyReference = 1.toByte()

    @JvmStatic
    fun describeApduBytes(apdu: ByteArray): String {
        return try { describeCommand(ApduCommand.parse(apdu)) }
        catch (e: Exception) {
            StringCipher.decode("", 'e', '\u0000') + stackTraceToString(e) +
                StringCipher.decode("", 'i', '\u0003') + HexUtils.toHex(apdu) +
                StringCipher.decode("", '\u00f2', '\u0002')
        }
    }

    @JvmStatic
    fun describeCommand(command: ApduCommand): String {
        return try { formatCommand(command) }
        catch (e: Exception) {
            StringCipher.decode("", '\u00e8', '\u0000') + stackTraceToString(e) +
                StringCipher.decode("", '\u0091', '\u0001') + command.toHexString() +
                StringCipher.decode("", '\u00ba', '\u0004')
        }
    }

    @JvmStatic
    fun describeResponseBytes(responseData: ByteArray): String {
        return try { describeResult(ApduResult(responseData)) }
        catch (e: Exception) {
            StringCipher.decodeKeyed("", '\u008d', '6', '\u0001') + stackTraceToString(e) +
                StringCipher.decode("", '\u00be', '\u0002') + HexUtils.toHex(responseData) +
                StringCipher.decode("", '\u0091', '\u0002')
        }
    }

    @JvmStatic
    fun describeResult(result: ApduResult): String {
        return try { formatResult(result) }
        catch (e: Exception) {
            StringCipher.decode("", 'O', '\u0005') + stackTraceToString(e) +
                StringCipher.decodeKeyed("", '\u00a7', 'r', '\u0003')
        }
    }

    private fun formatCommand(command: ApduCommand): String {
        val prefix = commandFlagPrefix(command)
        val headerMatch = { cmd: ApduCommand -> headerMatchesClass(cmd, command) }
        val headerMatchExact = { cmd: ApduCommand -> headerMatches(cmd, command) }

        return when {
            headerMatch(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())) ->
                prefix + StringCipher.decodeKeyed("", ':', '\u0080', '\u0001') + HexUtils.toHex(command.data)

            headerMatch(SeosApduFactory.selectAdfCommand(keyReference, adfNames)) ->
                prefix + StringCipher.decodeKeyed("", '\u00f7', 'l', '\u0001') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.listAdfCommand(false, false)) -> {
                val flags = when {
                    BitOperation.isBitSet(command.header[3], 0) && BitOperation.isBitSet(command.header[3], 1) ->
                        StringCipher.decode("", 'T', '\u0005')
                    BitOperation.isBitSet(command.header[3], 0) -> StringCipher.decodeKeyed("", '9', '\u00f3', '\u0002')
                    BitOperation.isBitSet(command.header[3], 1) -> StringCipher.decodeKeyed("", '\u0012', '\u0098', '\u0001')
                    else -> ""
                }
                prefix + StringCipher.decode("", '\u0007', '\u0000') + flags
            }

            headerMatch(SeosApduFactory.selectGlobalAdfWithResponseCommand(keyReference)) ->
                String.format(StringCipher.decodeKeyed("", '9', 'A', '\u0000'), prefix, command.header[3])

            headerMatch(SeosApduFactory.selectGlobalAdfCommand()) ->
                prefix + StringCipher.decodeKeyed("", '#', '\u00ed', '\u0000')

            headerMatch(SeosApduFactory.getChallengeCommand(keyReference, byteArrayOf())) -> {
                val responseData = parseResponseData(command)
                val challengeTag = when {
                    responseData?.containsTag(ResponseTemplate.TAG_81) == true -> StringCipher.decode("", 'c', '\u0000')
                    responseData?.containsTag(ResponseTemplate.TAG_82) == true -> StringCipher.decode("", '\u0015', '\u0002')
                    else -> ""
                }
                String.format(StringCipher.decode("", '\u001e', '\u0002'), prefix, challengeTag, command.header[3], HexUtils.toHex(command.data))
            }

            headerMatch(SeosApduFactory.getDataCommand(ByteArray(0))) -> {
                val cmdData = command.data
                val dataTag = when {
                    hasData(command) && cmdData[0].toInt() == tagListTag ->
                        StringCipher.decode("", 'z', '\u0001') + HexUtils.toHex(Arrays.copyOfRange(cmdData, 2, cmdData.size))
                    hasData(command) && cmdData[0].toInt() == tagAlternate ->
                        StringCipher.decode("", 'X', '\u0004') + HexUtils.toHex(Arrays.copyOfRange(cmdData, 1, cmdData.size))
                    else -> ""
                }
                prefix + StringCipher.decode("", '\u00e4', '\u0003') + dataTag
            }

            headerMatch(SeosApduFactory.putDataCommand()) -> {
                val obj = describeObject(command)
                val objSuffix = if (obj.isNotEmpty()) StringCipher.decodeKeyed("", '\u0082', '\u000c', '\u0002') + obj else ""
                prefix + StringCipher.decode("", '\r', '\u0005') + objSuffix
            }

            headerMatch(SeosApduFactory.amrCommand()) ->
                prefix + StringCipher.decode("", 'n', '\u0000') + HexUtils.toHex(command.data)

            headerMatch(SeosApduFactory.removeApplicationCommand(emptyOid)) ->
                prefix + StringCipher.decode("", '\u00f6', '\u0005') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)) -> {
                val le = if (command.le != null) String.format(StringCipher.decodeKeyed("", 'u', 'p', '\u0002'), command.le) else ""
                prefix + StringCipher.decodeKeyed("", '=', '\u00c2', '\u0003') + le
            }

            headerMatchExact(SeosApduFactory.activateAdfCommand(emptyOid.seosData(), false)) ->
                prefix + StringCipher.decode("", 'N', '\u0005') + formatTlvBytes(command.data!!)

            headerMatchExact(SeosApduFactory.activateGlobal()) ->
                prefix + StringCipher.decode("", 'k', '\u0004')

            headerMatchExact(SeosApduFactory.activateGlobalOneTime()) ->
                prefix + StringCipher.decode("", '\u0003', '\u0005')

            headerMatchExact(SeosApduFactory.deactivateAdfCommand(emptyOid.seosData(), false)) ->
                prefix + StringCipher.decode("", 's', '\u0000') + formatTlvBytes(command.data!!)

            headerMatchExact(SeosApduFactory.deactivateGlobalCommand()) ->
                prefix + StringCipher.decode("", 'i', '\u0002')

            headerMatch(SeosApduFactory.akeCommand(keyReference)) -> {
                val responseData = parseResponseData(command)
                var epkStr = ""
                if (responseData != null && responseData.containsTag(SeosTag(0xA0)) && responseData.containsTag(
                        ResponseTemplate.TAG_81
                    )
                ) {
                    epkStr = StringCipher.decodeKeyed("", 'R', '\u001d', '\u0002') +
                        HexUtils.toHex(responseData.getValue(SeosTag(0xA0))).substring(0, 16) +
                        StringCipher.decode("", 'T', '\u0001') +
                        HexUtils.toHex(responseData.getValue(ResponseTemplate.TAG_81)).substring(0, 16) +
                        StringCipher.decode("", 'r', '\u0000')
                }
                String.format(StringCipher.decodeKeyed("", '\u0096', '\u0091', '\u0000'), prefix, epkStr, command.header[3])
            }

            headerMatch(SeosApduFactory.generalAuthenticateEcc(keyReference)) -> {
                val respData = parseResponseData(command)
                var tagStr = ""
                respData?.let {
                    tagStr = when {
                        it.containsTag(ResponseTemplate.TAG_81) ->
                            StringCipher.decodeKeyed("", 'D', '\n', '\u0003') +
                                HexUtils.toHex(it.getValue(ResponseTemplate.TAG_81)).substring(0, 16) +
                                StringCipher.decodeKeyed("", 'Z', '\u0088', '\u0000')
                        it.containsTag(ResponseTemplate.TAG_80) ->
                            StringCipher.decodeKeyed("", '\r', '\u00e5', '\u0000') +
                                HexUtils.toHex(it.getValue(ResponseTemplate.TAG_80)).substring(0, 16) +
                                StringCipher.decode("", '0', '\u0005')
                        else -> ""
                    }
                }
                String.format(StringCipher.decode("", '\u00ac', '\u0001'), prefix, tagStr, command.header[3])
            }

            headerMatch(SeosApduFactory.generalAuthenticateEccTerminalMode(keyReference)) -> {
                val respData = parseResponseData(command)
                var tagStr = ""
                var rHex = ""
                respData?.let {
                    tagStr = when {
                        HexUtils.toHex(command.data) == StringCipher.decodeKeyed("", '\u0084', '"', '\u0003') ->
                            StringCipher.decode("", 'e', '\u0001')
                        it.containsTag(ResponseTemplate.TAG_81) -> {
                            rHex = HexUtils.toHex(it.getValue(ResponseTemplate.TAG_81))
                            StringCipher.decodeKeyed("", '\u00e0', '\u0091', '\u0002') + rHex.substring(0, 16) +
                                StringCipher.decode("", 'M', '\u0004')
                        }
                        it.containsTag(ResponseTemplate.TAG_80) -> {
                            rHex = HexUtils.toHex(it.getValue(ResponseTemplate.TAG_80))
                            StringCipher.decode("", '\u00cc', '\u0005') + rHex.substring(0, 16) +
                                StringCipher.decode("", '\u00fd', '\u0002')
                        }
                        else -> ""
                    }
                }
                String.format(StringCipher.decode("", '\u00c7', '\u0003'), prefix, tagStr, command.header[3])
            }

            headerMatch(SeosApduFactory.adminSelectAdfCommand(adfNames)) ->
                prefix + StringCipher.decodeKeyed("", '6', '\u00cc', '\u0003') + formatTlvBytes(command.data!!)

            headerMatch(SeosApduFactory.clearFileSystemCommand()) ->
                prefix + StringCipher.decode("", ',', '\u0002')

            headerMatch(SeosApduFactory.initializeFileSystemCommand(byteArrayOf())) ->
                prefix + StringCipher.decodeKeyed("", '\u00f1', '6', '\u0003') + HexUtils.toHex(command.data)

            else -> prefix + StringCipher.decode("", '\u00ea', '\u0000') + command.toHexString()
        }
    }

    private fun formatResult(result: ApduResult): String {
        val dataLen = if (result.hasData()) String.format(StringCipher.decode("", '{', '\u0004'), result.data().size) else ""
        val statusFull = result.status().toString()
        val statusLabel = statusFull.substring(
            statusFull.indexOf(StringCipher.decode("", '=', '\u0005')),
            statusFull.indexOf(StringCipher.decode("", '\u0012', '\u0000'))
        ).replace(StringCipher.decode("", 'h', '\u0005'), "")
            .replace(StringCipher.decode("", '\u00db', '\u0000'), "")
            .replace(StringCipher.decode("", '[', '\u0005'), StringCipher.decodeKeyed("", '*', '\u00d4', '\u0000'))
        return statusLabel + StringCipher.decode("", 'X', '\u0003') + result.status().toHexString() +
            StringCipher.decode("", '\u00dd', '\u0002') + dataLen
    }

    // Reads the TLV objects one after another and joins their printable forms.
    private fun formatTlvBytes(bytes: ByteArray): String {
        return try {
            val stream = SeosInputStream(bytes)
            generateSequence { readNextObject(stream) }
                .mapNotNull(ApduFormatter::formatObjectIfPresent)
                .joinToString(StringCipher.decode("", '\u00a6', '\u0003'))
        } catch (e: IOException) { StringCipher.decode("", '\u009b', '\u0000') }
    }

    private fun describeObject(command: ApduCommand): String {
        val obj = parseObject(command) ?: return ""
        return String.format(StringCipher.decode("", '\u0087', '\u0004'), obj.seosTag().tag(), HexUtils.toHex(obj.seosData()))
    }

    private fun parseObject(command: ApduCommand): SeosObject? {
        if (!hasData(command)) return null
        return try { SeosInputStream(command.data).readObject() }
        catch (e: IOException) { null }
    }

    private fun parseResponseData(command: ApduCommand): ResponseTemplate? {
        if (!hasData(command)) return null
        return try { ResponseTemplate.parse(command.data) }
        catch (e: Exception) { null }
    }

    private fun hasData(command: ApduCommand): Boolean =
        command.data != null && command.data.isNotEmpty()

    private fun commandFlagPrefix(command: ApduCommand): String {
        return if (command.usesSecureMessaging() && command.isChained) StringCipher.decodeKeyed("", '\u00ca', '\u00e9', '\u0000')
        else if (command.isChained) StringCipher.decodeKeyed("", '\n', ',', '\u0001')
        else if (command.usesSecureMessaging()) StringCipher.decodeKeyed("", '\u00ab', '\u00af', '\u0002')
        else ""
    }

    // Matches on the whole header, or on its first three bytes only.
    private fun headerMatchesClass(candidate: ApduCommand, command: ApduCommand): Boolean {
        val candidateWithoutDataAndLe =
            candidate.copyWithoutData(command.usesSecureMessaging(), command.isChained).header
        val commandHeader = command.header
        if (java.util.Arrays.equals(commandHeader, candidateWithoutDataAndLe)) return true
        return java.util.Arrays.equals(
            byteArrayOf(candidateWithoutDataAndLe[0], candidateWithoutDataAndLe[1], candidateWithoutDataAndLe[2]),
            byteArrayOf(commandHeader[0], commandHeader[1], commandHeader[2])
        )
    }

    private fun headerMatches(candidate: ApduCommand, command: ApduCommand): Boolean {
        val candidateWithoutDataAndLe =
            candidate.copyWithoutData(command.usesSecureMessaging(), command.isChained).header
        return java.util.Arrays.equals(command.header, candidateWithoutDataAndLe)
    }

    internal fun oidToString(oid: Oid): String {
        return ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id
    }

    // A read error is left to formatTlvBytes, which shows the failure marker.
    private fun readNextObject(stream: SeosInputStream): SeosObject? {
        return stream.readObject()
    }

    private fun formatObjectIfPresent(obj: SeosObject): String? {
        return try {
            (obj as? Oid)?.let { oidToString(it) } ?: HexUtils.toHex(obj.seosData())
        } catch (e: RuntimeException) { null }
    }

    private var adfNames: Array<ByteArray> = arrayOf()

    private val emptyOid = Oid(byteArrayOf())
}
