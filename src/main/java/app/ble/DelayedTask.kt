package app.ble

/**
 * Tells its listener once the delay has passed since the last reschedule(), on the given task queue.
 */
class DelayedTask<T>(
    private val taskQueue: TaskQueue,
    private val listener: AdvertiseListener<T>,
    private val delayMillis: Long
) {

    private val tick = Runnable { listener.report(null) }

    fun reschedule() {
        taskQueue.offerWithTimeout(tick, delayMillis)
    }

    fun cancel() {
        taskQueue.tryExecute(tick)
    }
}
