package app.ble

import com.assaabloy.mobilekeys.api.tsm.Environment
import org.slf4j.LoggerFactory

/**
 * Config for all known environments or for a single given environment.
 */
class DefaultConfig : ConfigBase {
    companion object {
        @JvmField
        var defaultTag: String = StringCodec.decodeShort("", '0', '\u0000')
    }

    private val logger = LoggerFactory.getLogger(DefaultConfig::class.java)

    /**
     * Uses all known environments
     */
    constructor()
            : super(SeosEnvironment.ALL_ENVIRONMENTS)

    /**
     * Uses all known environments with the given timeouts in milliseconds
     */
    internal constructor(connectTimeout: Int, readTimeout: Int, writeTimeout: Int)
            : super(SeosEnvironment.ALL_ENVIRONMENTS, connectTimeout, readTimeout, writeTimeout, false)

    constructor(environment: Environment)
            : super(listOf(environment)) {
        environment.displayName()
        environment.url()
        environment.publicKey()
    }
}
