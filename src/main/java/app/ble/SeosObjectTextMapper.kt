/*
 * Turns a SeosObject into text. An Oid is formatted by ApduFormatter.oidToString, and any other
 * kind gives null.
 */
package app.ble

import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject

object SeosObjectTextMapper : (SeosObject) -> String? {
    override fun invoke(seosObject: SeosObject): String? = seosObject.let { obj ->
        when (obj) {
            is Oid -> {
                ApduFormatter.oidToString(obj)
            }
            else -> {
                // The message is assembled but never written out
                StringBuilder(StringCodec.decodeShort("", '\u00e4', '\u0001'))
                    .append(obj.classSimpleName())
                // Callers get null for every type that is not an Oid, so they must handle a
                // missing result.
                null
            }
        }
    }
}
