/*
 * Adapts a SeosResource to a no-argument function; each invoke reads it again.
 */
package app.ble

import com.assaabloy.mobilekeys.api.SeosResource

internal class SeosResourceReader(
    private val resource: SeosResource
) : Function0<Any?> {
    override fun invoke(): Any? {
        return resource.read()
    }
}
