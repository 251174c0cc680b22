/*
 * Looks up an Android system service by name through the held Context.
 */
package app.ble

import android.content.Context

class ServiceLookup(private val context : Context) : (String) -> Any? {
    override fun invoke(service: String) : Any ? {
        return context.getSystemService(service)
    }
}
