package app.ble

import android.os.AsyncTask
import java.util.concurrent.Executor

@Suppress("DEPRECATION")
fun <T> createTask(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void?, Void?, T> {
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
    val executor = AsyncTask.THREAD_POOL_EXECUTOR
    return executeAsyncOn(executor, block, onError, onSuccess)
}

@Suppress("DEPRECATION")
fun <T> executeAsyncOn(
    executor: Executor,
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void?, Void?, T> {
    val task = createTask(
        block = block,
        onError = onError,
        onSuccess = onSuccess
    ).executeOnExecutor(executor, *arrayOfNulls(0))
    return task
}
