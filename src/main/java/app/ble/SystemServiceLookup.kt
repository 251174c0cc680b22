/*
 * Adapts a Context into a function that looks up system services by name.
 */
package app.ble

import android.content.Context

internal class SystemServiceLookup(private val context: Context) : Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        return context.getSystemService(p1)
    }
}
