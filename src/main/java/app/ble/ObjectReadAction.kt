/*
 * Wraps a Seos input stream as a function; each call delegates to readObject and returns its
 * result, which may be null.
 */
package app.ble

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class ObjectReadAction(val inputStream: SeosInputStream) : () -> SeosObject? {
    override fun invoke(): SeosObject? {
        return inputStream.readObject()
    }
}
