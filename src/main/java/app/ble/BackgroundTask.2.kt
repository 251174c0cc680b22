package app.ble

import android.os.AsyncTask

class BackgroundTask(
    private val background: () -> Any?,
    private val onSuccess: (Any?) -> Unit?,
    private val onError: (Throwable) -> Unit)
        : AsyncTask<Void, Void, Any?>() {

    private lateinit var error : Throwable

    public override fun doInBackground(vararg params: Void?): Any? {
        return try {
            background()
        } catch (e: Throwable) {
            error = e
            null
        }
    }

    public override fun onPostExecute(result: Any?) {
        val notOnSuccess = result?.let { onSuccess(it) }

        if (notOnSuccess == null) {
            onError(error)
        }
    }
}
