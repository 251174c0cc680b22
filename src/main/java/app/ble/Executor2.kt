package app.ble

/** The queue a scanner posts its scan results to. */
interface Executor2 {
    val executor: TaskQueue
}
