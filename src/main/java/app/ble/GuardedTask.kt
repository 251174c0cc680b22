package app.ble

import java.util.concurrent.Semaphore

class GuardedTask(@JvmField val controller: BleController2,
                  @JvmField val semaphore: Semaphore,
                  @JvmField val permits: Int,
                  @JvmField val action: () -> Unit) : () -> Unit {

    override fun invoke() = acquireAndPost()

    // Blocks until the permits are free, then hands the work to the controller's worker.
    fun acquireAndPost() {
        semaphore.acquire(permits)
        BleController2.getWorker(controller).post(ScanRunnable(this))
    }
}
