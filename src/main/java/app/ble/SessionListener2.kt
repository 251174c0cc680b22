package app.ble

import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Told by the GATT server of its state and of readers that connect: it makes the session for each one.
 */
interface SessionListener2 {

    fun onStateChanged(newState: SessionState)

    fun createSession(device: BleDevice): SessionHandler?

    fun onSessionStateChanged(device: BleDevice?, newState: SessionState)

    fun onSessionEnded()

    fun onSessionStarted()
}
