/*
 * Records one scan log event. Its ten fields go to the base log event as labelled pairs under the
 * scan event type, and missing RSSI bounds are logged as -1. Equality and hashing cover all ten
 * fields, including null RSSI bounds. toString prints the fields in declaration order between
 * fixed text pieces. A secondary constructor builds events that have no RSSI bounds.
 */
package app.ble

import java.util.Collections

/**
 * The stored rssiMin and rssiMax keep null when absent, but the base class pairs receive -1 in
 * their place, so a logged -1 may mean either no bound or a real reading of -1.
 */
data class ScanEvent(
    private val scanType: ScanEventType,
    private val channel: Int,
    private val sequence: Long,
    private val address: String,
    private val timeoutMs: Long,
    private val elapsedMs: Long,
    private val timestampNs: Long,
    private val uuid: String,
    private val rssiMin: Int?,
    private val rssiMax: Int?
) : BaseLogEvent(LogEvent.EventType.SCAN,
    StringCodec.decodeShort("<B:0", 'G', '\u0004') to scanType.name,
    StringCodec.decode("ptlxwms", '"', '\u00ae', '\u0001') to channel,
    StringCodec.decodeShort("bUbgXbX[", '\u00b6', '\u0000') to sequence,
    StringCodec.decodeShort("'+,;/>?", '\u0017', '\u0005') to address,
    StringCodec.decodeShort("LBG@KRR,S", 'W', '\u0004') to timeoutMs,
    StringCodec.decodeShort("tzn|~omUz", '\u00b7', '\u0001') to elapsedMs,
    StringCodec.decodeShort("oejcrtbosRx", 'S', '\u0005') to timestampNs,
    StringCodec.decodeShort("abWS", 'u', '\u0000') to uuid,
    StringCodec.decode("HHG<\u001f:>", '\u000e', '\u00e2', '\u0001') to (rssiMin ?: -1),
    StringCodec.decodeShort("AA@5\u0018+A", 'X', '\u0001') to (rssiMax ?: -1)
) {

    /**
     * Leaves both RSSI bounds null, so equals treats these events as different from ones built
     * with explicit bounds, even bounds of -1.
     */
    constructor(
        type: ScanEventType,
        channel: Int,
        sequence: Long,
        address: String,
        timeoutMs: Long,
        elapsedMs: Long,
        timestampNs: Long,
        uuid: String
    ) : this(type, channel, sequence, address, timeoutMs, elapsedMs, timestampNs, uuid, null, null)

    /**
     * Compares every property with ==, so the nullable RSSI bounds are compared by value and two
     * nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other is ScanEvent)
            return this.scanType == other.scanType && this.channel == other.channel &&
                    this.sequence == other.sequence && this.address == other.address &&
                    this.timeoutMs == other.timeoutMs && this.elapsedMs == other.elapsedMs &&
                    this.timestampNs == other.timestampNs && this.uuid == other.uuid &&
                    this.rssiMin == other.rssiMin && this.rssiMax == other.rssiMax

        return false
    }

    /**
     * Folds each field into a running hash multiplied by 31, in declaration order, so events that
     * are equal give equal hashes; Int overflow wraps silently. Each Long is reduced to Int by
     * xoring its high and low halves: sequence 0x1_00000002 gives 1 xor 2 = 3. A null bound adds
     * 0.
     */
    override fun hashCode(): Int {
        var hash = (scanType.hashCode() * 31) + channel
        hash = (hash * 31) + (sequence xor (sequence ushr 32)).toInt()
        hash = (hash * 31) + address.hashCode()
        hash = (hash * 31) + (timeoutMs xor (timeoutMs ushr 32)).toInt()
        hash = (hash * 31) + (elapsedMs xor (elapsedMs ushr 32)).toInt()
        hash = (hash * 31) + (timestampNs xor (timestampNs ushr 32)).toInt()
        hash = (hash * 31) + uuid.hashCode()
        hash = (hash * 31) + (rssiMin?.hashCode() ?: 0)
        hash = (hash * 31) + (rssiMax?.hashCode() ?: 0)

        return hash
    }

    /**
     * Appends each field after its own separator text; absent RSSI bounds print as null here, not
     * as the -1 used in the logged pairs.
     */
    override fun toString(): String {
        val sb = StringBuilder(StringCodec.decodeShort("", '\u00f8', '\u0000'))

        sb.append(scanType)
            .append(StringCodec.decodeShort("", 'R', '\u0001')).append(channel)
            .append(StringCodec.decode("", 'T', '5', '\u0002')).append(sequence)
            .append(StringCodec.decodeShort("", '$', '\u0003')).append(address)
            .append(StringCodec.decode("", '\u000b', '\u00c1', '\u0001')).append(timeoutMs)
            .append(StringCodec.decodeShort("", '/', '\u0005')).append(elapsedMs)
            .append(StringCodec.decodeShort("", '<', '\u0004')).append(timestampNs)
            .append(StringCodec.decode("", 'y', '\u00e8', '\u0000')).append(uuid)
            .append(StringCodec.decode("", '\u00e4', '\u008b', '\u0001')).append(rssiMin)
            .append(StringCodec.decode("", '\u00a3', '\u00f2', '\u0000')).append(rssiMax)
            .append(StringCodec.decodeShort("", '\u00e7', '\u0005'))

        return sb.toString()
    }

    /**
     * Returns one extra entry with value 1 in an immutable map, so callers cannot add or change
     * entries.
     */
    override fun getExtras(): Map<String, Number> =
        Collections.singletonMap(StringCodec.decodeShort("evu\u00046z\u0008\u000f\u0009\u0010", '\t', '\u0000'), 1)

    companion object {

        @JvmField var stringConst01: String = StringCodec.decodeShort("", '%', '\u0005')
        @JvmField var stringConst02: String = StringCodec.decode("", 'E', '>', '\u0003')
        @JvmField var stringConst03: String = StringCodec.decode("", '\u00d3', '\u0001', '\u0000')
        @JvmField var stringConst04: String = StringCodec.decodeShort("", '>', '\u0003')
        @JvmField var stringConst05: String = StringCodec.decode("", '\u001b', '\u00cc', '\u0002')
        @JvmField var stringConst06: String = StringCodec.decode("", '\u0007', '\u00db', '\u0003')
        @JvmField var stringConst07: String = StringCodec.decodeShort("", 'Y', '\u0005')
        @JvmField var stringConst08: String = StringCodec.decode("", '\u0093', '\u00b8', '\u0001')
        @JvmField var stringConst09: String = StringCodec.decodeShort("", 'h', '\u0001')
        @JvmField var stringConst10: String = StringCodec.decode("", '\u00e3', ')', '\u0002')
        @JvmField var stringConst11: String = StringCodec.decodeShort("", '\u009a', '\u0005')
        @JvmField var stringConst12: String = StringCodec.decode("", '\u001e', '\u00ed', '\u0001')
    }
}
