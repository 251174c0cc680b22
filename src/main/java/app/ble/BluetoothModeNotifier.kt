/*
 * Forwards Bluetooth mode changes and resets to at most one listener. Setting a listener replaces
 * the previous one. Notifications sent while no listener is set are dropped.
 */
package app.ble

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class BluetoothModeNotifier {

    interface Listener {

        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)

        fun onReset()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun notifyModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        listener?.onModeChanged(oldMode, newMode)
    }

    fun notifyReset() {
        listener?.onReset()
    }
}
