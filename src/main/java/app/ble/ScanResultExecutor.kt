package app.ble

/** The queue a scanner posts its scan results to. */
interface ScanResultExecutor {
    val executor: TaskQueue
}
