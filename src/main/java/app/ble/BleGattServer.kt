/*
 * Runs a BLE GATT server that serves one remote peer at a time and passes its traffic to a session
 * handler. startServer opens the platform server and registers one service per opening type code.
 * The platform callback then drives connect, onSubscribe, receiveData, onNotificationSent,
 * onMtuChanged, unsubscribe and disconnect in turn. Each of these, except connect, acts only if
 * the device matches the stored connection. Replies leave as notifications one fragment at a time:
 * each send-complete event triggers the next fragment. The state, connection and subscription
 * UUIDs are shared fields that these callbacks read and replace.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.util.UUID
import java.util.concurrent.Semaphore

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class BleGattServer(
    taskQueue: TaskQueue,
    context: Context,
    sessionListener: SessionListener2,
    settings: ReaderSettings,
) : BleServerBase(taskQueue, context, sessionListener, settings) {

    /**
     * The logger is tagged with this class, so every message below is attributed to the GATT
     * server.
     */
    private val log: Logger = LoggerFactory.getLogger(BleGattServer::class.java)!!

    /**
     * Null until startServer succeeds and again after close; connect and timeoutConnection do
     * nothing while it is null, and notifyCharacteristic returns false.
     */
    private var gattServer: BluetoothGattServer? = null
    private var gattCallback: GattServerCallback? = null

    /**
     * Holds the single active peer, or null when none; a second device that connects while this is
     * set is cancelled in connect.
     */
    private var connection: DeviceConnection? = null

    /**
     * Both UUIDs are captured in onSubscribe from the descriptor the peer wrote, and
     * notifyCharacteristic uses them to find the characteristic to notify.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null

    /**
     * Every assignment, even of the same value, is reported to the session listener, so the order
     * of state writes below is the order the listener sees.
     */
    private var state: SessionState = SessionState.CLOSED
        set(value) {
            field = value
            sessionListener().onStateChanged(value)
        }

    /**
     * peerDevice is swapped for the newest callback object while deviceInfo and peer stay the same
     * for the connection's whole life.
     */
    private data class DeviceConnection(val deviceInfo: BleDevice, val peerDevice: BluetoothDevice, val peer: SessionHandler)

    /**
     * Called only after the caller has checked that the addresses match, so the replacement keeps
     * the same address.
     */
    private fun updateConnection(conn: DeviceConnection, newDevice: BluetoothDevice) {
        connection = conn.copy(peerDevice = newDevice)
    }

    /**
     * Sends at most one fragment per call. The next one is sent when onNotificationSent calls this
     * again, until no output is left and the state drops to RECEIVE.
     */
    private fun transmitResponse(session: SessionHandler, deviceAddress: String) {
        if (session.hasPendingOutput()) {
            state = SessionState.TRANSMIT
            val data = session.readNextFragment()
            notifyCharacteristic(deviceAddress, data)
        } else
            state = SessionState.RECEIVE
    }

    /**
     * Returns the stored connection only when one exists and its address equals newDevice's;
     * otherwise it logs with the caller's tag and invokes panic, which must throw or jump out
     * because it returns Nothing.
     */
    private inline fun requireConnection(caller: String, newDevice: BluetoothDevice, panic: () -> Nothing): DeviceConnection {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.apply {
                        error(caller + StringCodec.decodeShort("", '\u001e', '\u0001'))
                    }
                    panic()
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(caller + StringCodec.decode("", 'g', '\u00d8', '\u0001'))
                    panic()
                }
            }

        // Devices are matched by address, not by object identity, because the platform may hand
        // over a different BluetoothDevice instance for the same peer.
        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decode("", '\u00fd', '\u001f', '\u0001') + newDevice.address + StringCodec.decode("", '\u001c', '\u0088', '\u0002') + conn.peerDevice.address)
            panic()
        }
        return conn
    }

    /**
     * Runs when the peer writes the notification descriptor; until it does, notifyCharacteristic
     * refuses to send.
     */
    fun onSubscribe(newDevice: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.apply {
                        error(StringCodec.decodeShort("", 'O', '\u0004') + StringCodec.decode("", '\u00d5', '\u00ea', '\u0001'))
                    }
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", 'O', '\u0004') + StringCodec.decodeShort("", '\r', '\u0005'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decode("", '\u00b8', '\u0094', '\u0002') + newDevice.address + StringCodec.decode("", '3', 'p', '\u0000') + conn.peerDevice.address)
            return
        }

        // Setting the flag first lets a notification sent from the SUBSCRIBED state change handler
        // pass the subscription check.
        conn.deviceInfo.setSubscribed(true)
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid
        state = SessionState.SUBSCRIBED
        updateConnection(conn, newDevice)
    }

    /**
     * Accepts the link first and then decides whether to keep it; a refused device is dropped with
     * cancelConnection.
     */
    fun connect(newDevice: BluetoothDevice) {
        val newGattServer = gattServer ?: return

        newGattServer.connect(newDevice, false)

        val cleanup = { message: String ->
            log.error(message)
            newGattServer.cancelConnection(newDevice)
        }

        // Only one peer is allowed, so a second device is cancelled while the existing session is
        // left untouched.
        connection?.let { conn ->
            cleanup(StringCodec.decodeShort("", '\u00ef', '\u0003') + conn.peerDevice.address + StringCodec.decodeShort("", '\u009c', '\u0005') + newDevice.address)
            return
        }

        log.debug(StringCodec.decodeShort("", '\u00fb', '\u0001') + newDevice.address)

        val deviceInfo = BleDevice(newDevice.address, newDevice.name)

        // The listener may return no handler, or a handler whose connect fails; either way the
        // link is cancelled and no connection is stored.
        val handler = sessionListener().createSession(deviceInfo)

        if (handler == null || !handler.connect(deviceInfo)) {
            cleanup(StringCodec.decodeShort("", '\u0085', '\u0001') + deviceInfo.address())
        } else {
            connection = DeviceConnection(deviceInfo, newDevice, handler)
            state = SessionState.CONNECTED
        }
    }

    /**
     * Called when a notification to the peer has been sent, which is the cue to push the next
     * pending fragment.
     */
    fun onNotificationSent(newDevice: BluetoothDevice) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.error(StringCodec.decodeShort("", 'v', '\u0001') + StringCodec.decodeShort("", 'k', '\u0005'))
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", 'v', '\u0001') + StringCodec.decodeShort("", '\u0012', '\u0003'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decodeShort("", 'S', '\u0004') + newDevice.address + StringCodec.decodeShort("", '\u00ab', '\u0001') + conn.peerDevice.address)
            return
        }

        updateConnection(conn, newDevice)

        transmitResponse(conn.peer, newDevice.address)
    }

    /**
     * Cancels the link and records TIMEOUT before calling disconnect, so the listener's
     * onSessionStateChanged receives TIMEOUT rather than the earlier state.
     */
    override fun timeoutConnection(deliveryTimeout: Boolean) {
        gattServer?.let { server ->
            connection?.let { connection ->
                log.debug(StringCodec.decode("", '2', '\u00a8', '\u0000') + connection.peerDevice.address)
                server.cancelConnection(connection.peerDevice)
                state = SessionState.TIMEOUT
                disconnect(connection.peerDevice)
                this.connection = null
            }
        }
        // Advertising stops on a delivery timeout even when there was no server or connection to
        // cancel.
        if (deliveryTimeout)
            stopAdvertising()
    }

    /**
     * Returns true in every case; when no server is open it does nothing, and the session-ended
     * callback fires only if a server was actually closed.
     */
    override fun close(): Boolean {
        gattServer?.let { gattServer ->
            log.debug(StringCodec.decode("", '\u00f0', 'm', '\u0001') + toPaddedHex(gattServer.hashCode()))
            gattServer.close()

            this.gattServer = null
            this.gattCallback = null
            this.serviceUuid = null
            this.characteristicUuid = null
            sessionListener().onSessionEnded()
        }
        return true
    }

    /**
     * Reports the session's last state to the listener before closing the handler and then marks
     * the connection DISCONNECTED.
     */
    fun disconnect(newDevice: BluetoothDevice) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.apply {
                        error(StringCodec.decodeShort("", '\u0080', '\u0001') + StringCodec.decodeShort("", '\u00ce', '\u0001'))
                    }
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", '\u0080', '\u0001') + StringCodec.decode("", '\r', '\u009e', '\u0002'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decodeShort("", 't', '\u0005') + newDevice.address + StringCodec.decodeShort("", 'i', '\u0004') + conn.peerDevice.address)
            return
        }

        sessionListener().onSessionStateChanged(conn.deviceInfo, state)

        conn.peer.close()
        state = SessionState.DISCONNECTED
        connection = null
    }

    /**
     * Clearing the subscribed flag makes notifyCharacteristic return false, so any fragments still
     * pending are not sent.
     */
    fun unsubscribe(newDevice: BluetoothDevice) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.apply {
                        error(StringCodec.decodeShort("", '\u008b', '\u0005') + StringCodec.decode("", '\u0014', '\u00fb', '\u0002'))
                    }
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", '\u008b', '\u0005') + StringCodec.decode("", '\u00dc', ')', '\u0001'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decode("", '\u00ef', '`', '\u0003') + newDevice.address + StringCodec.decodeShort("", 'J', '\u0002') + conn.peerDevice.address)
            return
        }

        conn.deviceInfo.setSubscribed(false)
        updateConnection(conn, newDevice)

        state = SessionState.UNSUBSCRIBED
    }

    /**
     * Forwards the negotiated MTU to the session handler after the usual address check.
     */
    fun onMtuChanged(newDevice: BluetoothDevice, mtu: Int) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.apply {
                        error(StringCodec.decodeShort("", '\u0088', '\u0001') + StringCodec.decodeShort("", 'f', '\u0002'))
                    }
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", '\u0088', '\u0001') + StringCodec.decode("", ')', '4', '\u0000'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decodeShort("", 'R', '\u0003') + newDevice.address + StringCodec.decodeShort("", '\u000f', '\u0002') + conn.peerDevice.address)
            return
        }

        updateConnection(conn, newDevice)
        conn.peer.onMtuChanged(mtu)
    }

    /**
     * Incoming writes restart the exchange: the handler's timers are stopped, the bytes are handed
     * over, and the first fragment of any reply goes out at once.
     */
    fun receiveData(newDevice: BluetoothDevice, value: ByteArray) {
        val conn =
            when (connection as Any?) {
                false -> {
                    log.error(StringCodec.decodeShort("", '=', '\u0000') + StringCodec.decodeShort("", '\u00e6', '\u0002'))
                    return
                }
                is DeviceConnection -> connection as DeviceConnection
                else -> {
                    log.error(StringCodec.decodeShort("", '=', '\u0000') + StringCodec.decode("", ')', '\u008c', '\u0000'))
                    return
                }
            }

        if (newDevice.address != conn.peerDevice.address) {
            log.error(StringCodec.decode("", '\u00c9', 'f', '\u0002') + newDevice.address + StringCodec.decode("", '\u00c8', '\u00bc', '\u0002') + conn.peerDevice.address)
            return
        }

        conn.peer.stopTimers()
        updateConnection(conn, newDevice)

        log.debug(StringCodec.decodeShort("", '\u00dc', '\u0002') + HexUtils.toHex(value) + StringCodec.decodeShort("", '\u00bd', '\u0004') + newDevice.address)

        conn.peer.onDataReceived(value)

        transmitResponse(conn.peer, newDevice.address)
    }

    /**
     * Blocks the calling thread while the services are registered, one at a time; it returns false
     * only when the platform gives no server.
     */
    override fun startServer(): Boolean {
        val ss = readerSettings()
        // Starts at zero permits, so each acquire below waits for one release from the
        // service-added callback.
        val uuidSync = Semaphore(0)
        val newCallback = GattServerCallback(taskQueue(), this) { _, _ -> uuidSync.release() }
        gattCallback = newCallback
        val newGattServer = bluetoothManager().openGattServer(context(), newCallback)

        if (newGattServer == null) {
            return false
        } else {
            gattServer = newGattServer

            log.debug(StringCodec.decodeShort("", '\u00a7', '\u0003') + toPaddedHex(newGattServer.hashCode()))
            // Builds one primary service per code, for example two codes give two services, each
            // holding one characteristic with one descriptor; with no codes the server starts with
            // no services.
            ss.openingTypeCodes.forEach { code ->
                val service = AdvertisementData.toCharacteristicUuid(ss.siteCode, code.toInt())
                val characteristic = AdvertisementData.toDescriptorUuid(ss.siteName, code.toInt())
                // Every service uses the same descriptor UUID; UUID.fromString throws
                // IllegalArgumentException if keyType is not in UUID form.
                val descriptor = UUID.fromString(ss.keyType)
                log.debug(StringCodec.decodeShort("", '\u00e4', '\u0005') + service + StringCodec.decode("", '\u009d', '\u00d0', '\u0000') + characteristic + StringCodec.decodeShort("", 'L', '\u0003') + descriptor)
                newCallback.setServer(newGattServer)
                val descriptorValue =
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE

                val descriptorClient = BluetoothGattDescriptor(
                    descriptor,
                    descriptorValue,
                )
                // The descriptor starts with the standard enable-notification value.
                descriptorClient.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

                // The peer writes without waiting for a response and receives replies only as
                // notifications.
                val property =
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                val permission =
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                val gattCharacteristic = BluetoothGattCharacteristic(
                    characteristic,
                    property,
                    permission,
                )
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)

                gattCharacteristic.addDescriptor(descriptorClient)

                val serviceType = BluetoothGattService.SERVICE_TYPE_PRIMARY
                val gattService = BluetoothGattService(service, serviceType)

                gattService.addCharacteristic(gattCharacteristic)
                // Wait until the callback reports the service as added before adding the next one; a service
                // the platform refuses gets no callback.
                if (newGattServer.addService(gattService)) uuidSync.acquire()
            }
            // Fires only after the loop, so the listener is told the session has started once
            // every accepted service has been confirmed.
            sessionListener().onSessionStarted()
            return true
        }
    }

    /**
     * Sends only to the stored peer, only when its address matches connectedDevice and only after
     * it has subscribed; otherwise it returns false without sending anything.
     */
    override fun notifyCharacteristic(connectedDevice: String, data: ByteArray): Boolean {
        val deviceConnection =
            when {
                gattServer == null ->
                    return false
                connection == null ->
                    return false
                connection!!.deviceInfo.address() != connectedDevice ->
                    return false
                !connection!!.deviceInfo.isSubscribed ->
                    return false
                else -> connection!!
            }

        val characteristic = gattServer!!.getService(serviceUuid).getCharacteristic(characteristicUuid)
        characteristic.value = data
        // Passing false sends a notification rather than an indication, so the result only shows
        // whether the platform accepted the send.
        return gattServer!!
            .notifyCharacteristicChanged(deviceConnection.peerDevice, characteristic, false)
    }
}
