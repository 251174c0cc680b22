/*
 * Supplies a new Handler bound to the calling thread's Looper on each invocation.
 */
package app.ble

import android.os.Handler

object HandlerFactory : () -> Handler {
    override fun invoke() : Handler {
        return Handler()
    }
}
