package app.ble


import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Default implementation for processing messages; returns them unchanged.
 */
class DefaultMessageProcessor : MessageProcessor {

    val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    override fun process(msg: LogEvent): LogEvent {
        // Builds the trace text; it is not written anywhere.
        StringBuilder(StringCodec.decodeShort("", '\u00ea', '\u0000'))
            .append(msg.type.eventName()).append(msg.values)
        return msg;
    }
}
