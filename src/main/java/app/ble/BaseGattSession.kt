/*
 * Runs one Bluetooth LE GATT client session as a state machine. Callbacks relayed through a
 * GattEventForwarder, built from taskQueue and this session, move it through several steps:
 * connecting, discovering services, choosing a service/characteristic pair from uuidPairs,
 * subscribing to notifications, and then trading fragments through the SessionHandler. Subclasses
 * supply the platform connect call, MTU and priority handling, and a hook that can defer
 * characteristic setup. Unexpected disconnects are retried within a fixed budget, and every state
 * change is reported to the SessionListener.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseGattSession(
  val context: Context,
  private val taskQueue: TaskQueue,
  private val uuidPairs: Map<Int, UuidPair>,
  private val listener: SessionListener,
  val options: ConnectionOptions,
  private val priority: ConnectionOptions.ConnectionPriority,
) : GattErrorHandler {

  private val logger: Logger = LoggerFactory.getLogger(BaseGattSession::class.java)

  val applicationContext: Context get() = context.applicationContext
  fun context(): Context = context
  fun connectionOptions(): ConnectionOptions = options

  /**
   * Key into uuidPairs that findService sets; it stays -1 until then, so serviceUuid and
   * characteristicUuid throw if they are read before services are discovered.
   */
  private var pairKey = -1
  private var state = SessionState.CLOSED
  /**
   * Each connect call takes one attempt. With MAX_ATTEMPTS of 3, the first connect leaves 2 and
   * two reconnects bring it to 0, so the next disconnect ends the session.
   */
  private var retriesLeft = MAX_ATTEMPTS
  private var bluetoothGatt: BluetoothGatt? = null
  private var writeCharacteristic: BluetoothGattCharacteristic? = null

  var sessionHandler: SessionHandler? = null
    private set
  private var gattCallback: GattCallback? = null
  var trackedDevice: TrackedDevice? = null
    private set

  private val serviceUuid: UUID
    get() = uuidPairs[pairKey]!!.serviceUuid

  private val characteristicUuid: UUID
    get() = uuidPairs[pairKey]!!.characteristicUuid

  /**
   * Callbacks that arrive once the state is final are dropped.
   */
  fun isActive(): Boolean = !state.isFinal

  /**
   * If the handler refuses the device, nothing else changes. Otherwise the session moves to
   * CONNECTING with a fresh callback. A null gatt returns false, but the attempt has already been
   * counted and the state stays CONNECTING.
   */
  fun connect(device: TrackedDevice, handler: SessionHandler): Boolean {
    device.address()
    sessionHandler = handler
    if (!handler.connect(device as Device)) return false

    setState(SessionState.CONNECTING)

    val bluetoothDevice = resolveDevice(context, device.address())
    val callback = createGattCallback()
    gattCallback = callback
    retriesLeft--

    val gatt = connect(bluetoothDevice, callback)
    if (gatt == null) {
      return false
    }

    bluetoothGatt = gatt
    trackedDevice = device

    // LOW priority is applied right after opening, while HIGH priority waits for onConnected.
    if (priority == ConnectionOptions.ConnectionPriority.LOW) {
      applyConnectionPriority(gatt, options.connectionPriority)
    }

    return true
  }

  /**
   * Returns false if nothing is open. The finally block clears all per-connection fields, closes
   * the handler, restores the retry budget and sets CLOSED, even when close throws.
   */
  fun closeSession(): Boolean {
    val gatt = bluetoothGatt ?: return false
    return try {
      applyConnectionPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
      gatt.close()
      true
    } catch (e: RuntimeException) {
      false
    } finally {
      bluetoothGatt = null
      gattCallback = null
      trackedDevice = null
      sessionHandler?.close()
      sessionHandler = null
      retriesLeft = MAX_ATTEMPTS
      setState(SessionState.CLOSED)
    }
  }

  /**
   * Only events for the tracked address in an active session count. A successful connect starts
   * discovery. A disconnect reconnects if the state allows it and otherwise ends the session. A
   * connected event with a failed status is ignored.
   */
  fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
    if (!isSameDevice(gatt)) return
    if (!isActive()) return

    state.toString()
    GattErrors.connectionStateToString(newState)

    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
      onConnected(gatt)
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state.canReconnect()) {
      handleDisconnect(status)
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      finishSession(status)
    }
  }

  /**
   * Once findService has chosen the pair, a false from handleServices sets up the characteristic
   * at once, while true leaves that step to onMtuChanged.
   */
  fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    if (!isActive()) return
    GattErrors.gattStatusToMessage(status)
    findService(gatt)

    setState(SessionState.DISCOVERED)

    if (!handleServices(gatt)) {
      discoverCharacteristic(gatt)
    }
  }

  /**
   * Setup continues whatever the status is.
   */
  fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
    applyMtu(mtu)
    setState(SessionState.MTU_UPDATED)
    discoverCharacteristic(gatt)
  }

  /**
   * Each finished write pulls the next pending fragment, so fragments go out one per write
   * callback.
   */
  fun onCharacteristicWrite(gatt: BluetoothGatt) {
    processReceived(gatt)
  }

  /**
   * The handler's timers stop before it sees the bytes. After that, either the next outgoing
   * fragment is written or the session waits in RECEIVE.
   */
  fun onDataReceived(gatt: BluetoothGatt, bytes: ByteArray) {
    if (!isSameDevice(gatt)) {
      StringBuilder(StringCodec.decode("", '\u00c6', '\u0092', '\u0001'))
          .append(HexUtils.toHex(bytes))
          .append(StringCodec.decode("", '&', '\u0098', '\u0003'))
      return
    }
    val handler = sessionHandler ?: return
    handler.stopTimers()
    HexUtils.toHex(bytes)
    handler.onDataReceived(bytes)
    processReceived(gatt)
  }

  /**
   * A static Thread method found by reflection is called with 100 first. Its cause is unwrapped,
   * so an InterruptedException skips both DISCONNECTING and the disconnect.
   */
  fun requestDisconnect() {
    val gatt = bluetoothGatt ?: return
    val method: Method = Thread::class.java.getMethod(
        StringCodec.decodeShort("\u0001xpoy", 'r', '\u0002'), Long::class.javaPrimitiveType)
    try {
      try {
        method.invoke(null, 100L)
      } catch (e: InvocationTargetException) {
        throw e.cause!!
      }
      setState(SessionState.DISCONNECTING)
      gatt.disconnect()
    } catch (e: RuntimeException) {
      // failures while disconnecting are ignored
    } catch (e: InterruptedException) {
      // an interrupted wait skips the disconnect
    }
  }

  abstract fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt?

  abstract fun applyMtu(mtu: Int)

  abstract fun applyConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int)

  /**
   * Returning true makes characteristic setup wait for onMtuChanged.
   */
  abstract fun handleServices(gatt: BluetoothGatt): Boolean

  /**
   * The device is read before disconnecting. The listener then gets the state after
   * requestDisconnect, which is DISCONNECTING if that call went through.
   */
  override fun onGattError(gatt: BluetoothGatt, exception: ProtocolException) {
    if (gatt != bluetoothGatt) return
    val closedDevice = trackedDevice
    requestDisconnect()
    listener.onSessionClosed(closedDevice, state)
  }

  private fun discoverServices(gatt: BluetoothGatt) {
    if (!gatt.discoverServices()) {
      throw ProtocolException(StringCodec.decodeShort("", '\u00a1', '\u0004'), true)
    }
    setState(SessionState.DISCOVERING)
  }

  /**
   * Stores the characteristic for no-response writes, enables notifications locally and writes
   * ENABLE_NOTIFICATION_VALUE to the descriptor at CLIENT_CONFIG_UUID. A missing characteristic or
   * a refused descriptor write throws ProtocolException.
   */
  private fun discoverCharacteristic(gatt: BluetoothGatt) {
    val uuid = characteristicUuid
    val characteristic = gatt.getService(serviceUuid).getCharacteristic(uuid)
    if (characteristic == null) {
      throw ProtocolException("${StringCodec.decodeShort("", ',', '\u0002')}$uuid", true)
    }
    writeCharacteristic = characteristic
    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    StringBuilder(StringCodec.decode("", '\u0084', ',', '\u0003')).append(uuid)
    gatt.setCharacteristicNotification(characteristic, true)
    val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
    StringBuilder(StringCodec.decodeShort("", '\u00c9', '\u0003')).append(descriptor.characteristic.uuid)
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    if (!gatt.writeDescriptor(descriptor)) {
      throw ProtocolException("${StringCodec.decodeShort("", '\u00de', '\u0003')}$CLIENT_CONFIG_UUID")
    }
    setState(SessionState.SUBSCRIBING)
  }

  /**
   * The listener hears the remaining attempts before discovery starts, and its answer is not used.
   */
  private fun onConnected(gatt: BluetoothGatt) {
    setState(SessionState.CONNECTED)
    if (priority == ConnectionOptions.ConnectionPriority.HIGH) {
      applyConnectionPriority(gatt, options.connectionPriority)
    }
    listener.shouldRetry(trackedDevice, retriesLeft)
    discoverServices(gatt)
  }

  /**
   * Does nothing without a gatt, handler and device. With no attempts left, it resets the budget,
   * sets DISCONNECTED and throws. Otherwise it closes the handler and the old gatt, then
   * reconnects, which reopens the handler and spends another attempt.
   */
  private fun handleDisconnect(status: Int) {
    val gatt = bluetoothGatt ?: return
    val handler = sessionHandler ?: return
    val device = trackedDevice ?: return
    if (retriesLeft <= 0) {
      setState(SessionState.DISCONNECTED)
      retriesLeft = MAX_ATTEMPTS
      throw ProtocolException(
          "${StringCodec.decode("", '\u00bc', '\u00ad', '\u0001')}$MAX_ATTEMPTS" +
              StringCodec.decode("", '\u00fe', 'H', '\u0002'), true)
    }
    GattErrors.gattConnectionStatusToMessage(status)
    handler.close()
    gatt.disconnect()
    gatt.close()

    // Only before the last attempt (retriesLeft 1) does a reflective Thread call with 200 run
    // first, and an interruption does not stop the reconnect.
    if (retriesLeft == 1) {
      val method: Method = Thread::class.java.getMethod(
          StringCodec.decode("\u0002yqpz", '\u00a6', 'J', '\u0002'), Long::class.javaPrimitiveType)
      try {
        try {
          method.invoke(null, 200L)
        } catch (e: InvocationTargetException) {
          throw e.cause!!
        }
      } catch (e: InterruptedException) {
        // the reconnect goes ahead when interrupted
      }
    }

    connect(device, handler)
  }

  private fun isSameDevice(gatt: BluetoothGatt): Boolean =
      gatt.device.address == trackedDevice?.address()

  /**
   * Takes the first entry, in the map's iteration order, whose service the gatt offers.
   */
  private fun findService(gatt: BluetoothGatt) {
    val entry = uuidPairs.entries.firstOrNull { gatt.getService(it.value.serviceUuid) != null }
    if (entry == null) {
      throw ProtocolException(StringCodec.decodeShort("", '\u000f', '\u0000'))
    }
    pairKey = entry.key
  }

  private fun resolveDevice(context: Context, address: String): BluetoothDevice {
    val applicationContext = context.applicationContext
    val systemService: (String) -> Any? = { name -> applicationContext.getSystemService(name) }
    val bluetoothManager = systemService(StringCodec.decodeShort("ox\u0001o}wvzm", '\u00b8', '\u0001')) as BluetoothManager
    return bluetoothManager.adapter.getRemoteDevice(address)
  }

  private fun processReceived(gatt: BluetoothGatt) {
    val handler = sessionHandler ?: return
    if (handler.hasPendingOutput()) {
      val dataToSend = handler.readNextFragment()
      writeData(gatt, dataToSend)
    } else {
      setState(SessionState.RECEIVE)
    }
  }

  /**
   * Throws if setup never stored a characteristic or if the gatt refuses the write.
   */
  private fun writeData(gatt: BluetoothGatt, bytes: ByteArray) {
    setState(SessionState.TRANSMIT)
    val characteristic = writeCharacteristic
        ?: throw ProtocolException(StringCodec.decodeShort("", '\u008f', '\u0001'), true)
    characteristic.setValue(bytes)
    if (!gatt.writeCharacteristic(characteristic)) {
      throw ProtocolException("${StringCodec.decodeShort("", 'n', '\u0004')}${HexUtils.toHex(bytes)}", true)
    }
    HexUtils.toHex(bytes)
  }

  /**
   * GATT_SUCCESS counts as a normal end. The listener then sees DISCONNECTED, followed by CLOSED
   * from closeSession.
   */
  private fun finishSession(status: Int) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      listener.onSessionEnded(trackedDevice, state)
    } else {
      listener.onSessionClosed(trackedDevice, state)
    }
    setState(SessionState.DISCONNECTED)
    closeSession()
  }

  private fun createGattCallback(): GattCallback =
      GattEventForwarder(taskQueue, this)

  /**
   * The listener is notified on every call, even when the state does not change.
   */
  fun setState(newState: SessionState) {
    state = newState
    listener.onStateChanged(newState)
  }

  companion object {
    const val MAX_MTU: Int = 517

    private const val MAX_ATTEMPTS = 3
    private val CLIENT_CONFIG_UUID: UUID =
        UUID.fromString(StringCodec.decodeShort("hijknvnqmqrstrwwxyw\u0004|}~|\u0001\u0002\u000b\u0004\n<\u0010:\u000c\u000eA>", '=', '\u0005'))
  }
}
