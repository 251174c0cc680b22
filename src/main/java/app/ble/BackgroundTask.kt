/*
 * Runs the given function on a background thread through AsyncTask and keeps any Throwable it
 * throws. When the task finishes, the result goes to onSuccess, or the kept failure goes to
 * onError.
 */
package app.ble

import android.os.AsyncTask

class BackgroundTask<T>(
    private val background: () -> T,
    private val onSuccess: (T) -> Unit,
    private val onError: (Throwable) -> Unit)
        : AsyncTask<Void, Void, T>() {

    private var error : Throwable? = null

    constructor(action: () -> T) : this(action, {}, {})

    public override fun doInBackground(vararg params: Void?): T? {
        return try {
            background()
        } catch (e: Throwable) {
            // The failure is saved here so that onPostExecute can tell a thrown error apart from
            // an ordinary null result.
            error = e
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    public override fun onPostExecute(result: T) {
        val failure = error
        if (failure == null) {
            onSuccess(result)
        } else {
            onError(failure)
        }
    }
}
