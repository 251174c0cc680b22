/*
 * Handles the API response for the valid-event list. On success it parses the body as JSON with
 * Gson into a ValidEventFilter, sets it on the owner, and writes the filter's events as a string
 * set into the owner's SharedPreferences. A response that is not a success leaves both untouched.
 */
package app.ble

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson
import java.lang.reflect.InvocationTargetException

@Suppress("unused")
class ValidEventsCallback(
    private val owner: ServerEventFilter
) : (ApiResponse) -> Unit {

    override fun invoke(result: ApiResponse) {
        storeValidEvents(result)
    }

    private fun storeValidEvents(result: ApiResponse) {
        if (result.isSuccess) {
            owner.eventFilter = Gson().fromJson(result.body, ValidEventFilter::class.java)
            // Runs after the assignment above, so eventFilter.events below reads the filter that
            // was just parsed.
            with(owner) {
                // The editor comes from a method looked up by name at runtime
                val method = SharedPreferences::class.java
                    .getMethod(StringCodec.decodeShort("\"\"(4", '\u00bb', '\u0004'))
                val editor = try {
                    // method.invoke returns Any, so the result is cast to SharedPreferences.Editor
                    // before use, and apply then saves the change.
                    method.invoke(preferences)
                } catch (e: InvocationTargetException) {
                    // Rethrows the exception raised inside the method itself, not the reflection
                    // wrapper around it.
                    throw e.cause!!
                }
                (editor as SharedPreferences.Editor).putStringSet(
                    StringCodec.decode(
                        "kutv}jhHxfnsq",
                        '#',
                        '\u00d1',
                        '\u0002'
                    ),
                    eventFilter.events
                ).apply()
            }
        }
    }

}
