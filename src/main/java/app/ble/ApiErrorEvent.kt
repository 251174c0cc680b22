/*
 * Builds an error log event from an ApiException, pairing its stringified message and error code
 * name with keys decoded once in the companion object; a null exception or missing code yields
 * empty strings, and every instance reports a single count extra of 1.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

/**
 * Event reporting an ApiException as an error.
 */
@Suppress("UNUSED", "MemberVisibilityCanBePrivate")
class ApiErrorEvent(e: ApiException?) : BaseLogEvent(
        LogEvent.EventType.ERROR,
        messageKey to (e?.stringified() ?: ""),
        errorCodeKey to (e?.errorCode?.name ?: "")
) {
    companion object {
        private var messageKey = StringCodec.decodeShort("}t\u0002\u0001mro", 'w', '\u0001')
        private var errorCodeKey = StringCodec.decode("\u0013!\" \u0024u#\u0019\u001b", '\u00d5', ')', '\u0000')
        private var countKey = StringCodec.decodeShort("<jkim\u001c`mtnu", ';', '\u0000')
    }

    /**
     * Returns an immutable one-entry map, so callers cannot add other extras to it.
     */
    override fun getExtras(): Map<String, Number> {
        // a single count entry for this event
        return Collections.singletonMap(countKey, 1)
    }
}
