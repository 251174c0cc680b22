package app.ble

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

/**
 * Event reporting an ApiException as an error.
 */
@Suppress("UNUSED", "MemberVisibilityCanBePrivate")
class ApiErrorEvent(e: ApiException?) : ExtrasEvent(
        BleEvent.Category.ERROR,
        messageKey to (e?.stringified() ?: ""),
        errorCodeKey to (e?.errorCode?.name ?: "")
) {
    companion object {
        private var messageKey = StringDecoder.decodeSimple("", 'w', '\u0001')
        private var errorCodeKey = StringDecoder.decode("", '\u00d5', ')', '\u0000')
        private var countKey = StringDecoder.decodeSimple("", ';', '\u0000')
    }

    override fun getExtras(): Map<String, Number> {
        // a single count entry for this event
        return Collections.singletonMap(countKey, 1)
    }
}
