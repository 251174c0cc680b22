package app.ble

/** Runs a [GuardedTask]'s action on the controller's worker, then frees the permits the task took. */
class ScanRunnable(private val task: GuardedTask) : Runnable {

    override fun run() {
        try {
            task.action()
        } finally {
            task.semaphore.release(task.permits)
        }
    }
}
