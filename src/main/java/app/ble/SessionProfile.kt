package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningType

import java.lang.reflect.InvocationTargetException
import java.util.UUID

class SessionProfile(private val channels: List<Int>) : ReaderSettings, ConnectionOptions {
    // Told of each finished session (ServerEvent); none is set for the phone as peripheral
    val eventListener: Any? = null

    fun buildSessionConfig(): SessionConfig {
        val advertisementData = AdvertisementData(
            1,
            getRank(),
            getChannel(),
            getLimit(),
            getPriority(),
            false,
            false,
            false,
            null,
            null,
            getOpeningTypes()
        )

        // The UUID comes from a static no-argument UUID method looked up by name
        val uuidClass = UUID::class.java
        val method = uuidClass.getMethod(StringCodec.decode("\u0003r\u0001w\u0004\u0003kla]", '\u001b', '\u008a', '\u0000'))
        val obj = arrayOf<Any>()
        return SessionConfig(
            try {
                method.invoke(null, *obj) as UUID?
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            },
            advertisementData,
            "",
            0
        )
    }

    override fun autoConnect(): Boolean {
        return false

    }

    override fun isAutoOpenEnabled(): Boolean {
       return true
    }

    override fun getTimeoutSeconds(): Int {
        return 2
    }

    override fun getChannel(): Int {
        return -65
    }

    override fun getLimit(): Int {
        return -65
    }

    override fun getRank(): Int {
        return -39
    }

    override fun getPriority(): Int {
        return -75
    }

    override fun getOpeningTypeCodes(): List<Int> {

        return channels
    }

    override fun getKeyType(): String {
        return StringCodec.decodeShort("jklmpxpsostuvtyyz{y\u0006~\u0000\u0001~\u0003\u0004\r\u0006\u000c>\u0012<\u000e\u0010C@", '\u001d', '\u0000')
    }

    override fun getOpeningTypes(): Set<OpeningType> {
        return setOf(OpeningType.PROXIMITY)
    }

    override fun getAppId(): String? {
        return null
    }

    override fun getVendorId(): String? {
       return null
    }

    override fun getCreatedAt(): Long {
       return 1000
    }

    override fun isLocked(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun isSecureMode(): Boolean {
        return false
    }

    override fun getSiteId(): Int {
        return 0
    }

    override fun getSiteName(): String {
        return StringCodec.decode("cdefpqijhlmnomrrstr~wxyw{|~\u0006\u00072",'\u00b0', '\u0002','\u0003')
    }

    override fun getSiteCode(): String {
        return StringCodec.decodeShort("=>?@JJCDBFGHIGLLMNLXQRSQUVX_`\u000c", 'F', '\u0000')
    }

    override fun getLevel(): Int {
        return 0
    }

    override fun getCount(): Int {
        return 302
    }

    override fun getLabel(): String? {
        return null
    }

    override fun getDisconnectionTimeout(): Int {
        return 5000
    }

    override fun getEotPayload(): ByteArray {
        return ByteArray(0)
    }

    override fun getConnectionTimeout(): Int {
        return 2000
    }

    override fun isRetryEnabled(): Boolean {
        return false
    }

    override fun getApduTimeout(): Int {
        return 500
    }

    override fun getMaxRetries(): Int {
        return 2
    }

    override fun getConnectionPriority(): Int {
        return 0
    }

    override fun physicalFlags(): Int {
        return 0
    }

    override fun getApduFragmentTimeout(): Int {
        return 100
    }

    override fun transportFlags(): Int {
        return 0
    }

    override fun shouldNegotiateMtu(): Boolean {
      return true
    }
}
