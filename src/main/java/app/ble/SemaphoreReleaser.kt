/*
 * Service-added callback that releases one semaphore permit per call, whatever status and service
 * it receives.
 */
package app.ble

import android.bluetooth.BluetoothGattService

import java.util.concurrent.Semaphore

class SemaphoreReleaser(private val semaphore: Semaphore) : (Int, BluetoothGattService) -> Unit {
    override operator fun invoke(status: Int, service: BluetoothGattService) {
        semaphore.release()
    }
}
