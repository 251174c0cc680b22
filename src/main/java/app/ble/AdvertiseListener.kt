package app.ble

/**
 * Told when a DelayedTask runs out.
 */
interface AdvertiseListener<T> {

    fun report(value: T?)
}
