/*
 * Runs a block on a background AsyncTask, reporting its result to onSuccess or its throwable to
 * onError; executeAsyncOn starts the task on a given executor, and executeAsync uses the shared
 * thread pool.
 */
package app.ble

import android.os.AsyncTask
import java.util.concurrent.Executor

@Suppress("DEPRECATION")
fun <T> createTask(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void?, Void?, T> {
    // BackgroundTask takes the success callback before the error callback, so the order differs
    // from this function's parameters.
    @Suppress("UNCHECKED_CAST")
    return BackgroundTask(
        block,
        onSuccess,
        onError
    ) as AsyncTask<Void?, Void?, T>
}

@Suppress("DEPRECATION")
fun <T> executeAsync(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void?, Void?, T> {
    return executeAsyncOn(AsyncTask.THREAD_POOL_EXECUTOR, block, onError, onSuccess)
}

@Suppress("DEPRECATION")
fun <T> executeAsyncOn(
    executor: Executor,
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void?, Void?, T> {
    // The task starts at once with an empty parameter array, and the running task is returned.
    return createTask(
        block = block,
        onError = onError,
        onSuccess = onSuccess
    ).executeOnExecutor(executor, *arrayOfNulls(0))
}
