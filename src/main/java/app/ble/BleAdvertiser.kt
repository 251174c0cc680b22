/*
 * Runs BLE advertising for a reader. startAdvertising puts up one connectable advertisement for
 * each opening type code in retryPolicy. When that policy reports isLocked, it also puts up a
 * non-connectable 60-second beacon for each code. Every advertisement gets its own callback
 * object, kept in repeatCallbacks or timedCallbacks so that stopAdvertising can hand the same
 * objects back to the platform advertiser. Callback results go to BleController hooks, and
 * failures of either kind go to onAdvertisingFailed. A DelayedTask built with this object as its
 * listener is rescheduled on start and cancelled on stop.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleAdvertiser(
    context: Context,
    taskQueue: TaskQueue,
    settings: ReaderSettings,
    serverHooks: StateListener,
) : BleController(taskQueue, context, settings, serverHooks), AdvertiseListener<Any> {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BleAdvertiser::class.java)
        /**
         * Ten minutes, which is 600000 ms, passed to the DelayedTask in init.
         */
        private val timeoutMillis = TimeUnit.MINUTES.toMillis(10)
    }

    /**
     * Callbacks from the latest startRepeatingAdvertising call, one per opening type code. The
     * platform needs these same instances to stop those advertisements.
     */
    private var repeatCallbacks = listOf<AdvertiseCallback>()
    /**
     * Same role for the timed beacons. It stays empty until startTimedAdvertising runs.
     */
    private var timedCallbacks = listOf<AdvertiseCallback>()
    /**
     * A val with no initializer, so init must assign it on every path that does not throw.
     */
    private val scheduler: DelayedTask<Any>
    // taken when the first advertising starts: while Bluetooth is off the adapter has none
    private val advertiser: BluetoothLeAdvertiser by lazy { bluetoothManager.adapter.bluetoothLeAdvertiser }

    init {
        // The LE advertising classes used here first appear at API level 21, so construction fails
        // at once on older platforms.
        if (Build.VERSION.SDK_INT < 21) {
            throw RuntimeException(StringCodec.decode("", '\u008f', '\u00f1', '\u0003'))
        } else {
            scheduler = DelayedTask(taskQueue, this, timeoutMillis)
        }
    }

    /**
     * The delay is rescheduled before anything starts. The method returns true whatever happens,
     * because success or failure arrives later through the callbacks.
     */
    override fun startAdvertising(): Boolean {
        scheduler.reschedule()
        startRepeatingAdvertising()
        // Timed beacons start only if retryPolicy.isLocked is true at the moment of this call.
        if (retryPolicy.isLocked) {
            startTimedAdvertising()
        }
        return true
    }

    /**
     * Entry point of the AdvertiseListener interface. It does nothing while isAdvertising is
     * false.
     */
    override fun report(value: Any?) {
        if (isAdvertising) {
            restart()
        }
    }

    /**
     * Stops both sets even if only one was started. An empty list skips straight to the base-class
     * hook.
     */
    override fun stopAdvertising(): Boolean {
        scheduler.cancel()
        stopRepeatingAdvertising()
        stopTimedAdvertising()
        return true
    }

    override fun isBleEnabled(): Boolean {
        return BleSupportHelper.isBleEnabled(context)
    }

    @SuppressLint("MissingPermission")
    private fun startRepeatingAdvertising() {
        // settings is the same object as retryPolicy, which the else branch reads again for count.
        val settings = retryPolicy
        val vendorId = settings.vendorId
        // The adapter name is set only for a non-empty vendorId. The setIncludeDeviceName check
        // below uses the same condition, so with an empty id no name goes into the packet.
        if (vendorId != null && vendorId.length != 0) {
            bluetoothManager.adapter.setName(settings.vendorId)
        }
        val list = mutableListOf<RepeatingCallback>()
        val iterator = settings.openingTypeCodes.iterator()
        while (iterator.hasNext()) {
            // One advertisement per code. For example, codes [1, 3] start two advertisements, each
            // with a service UUID derived from siteCode and its own code.
            val callbackSettings = iterator.next().toInt()
            val advertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(settings.timeoutSeconds)
                .setConnectable(true)
                .setTxPowerLevel(settings.maxRetries)
                .build()
            val uuid = AdvertisementData.toCharacteristicUuid(settings.siteCode, callbackSettings)
            val b = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(settings.vendorId))
                .setIncludeTxPowerLevel(true).addServiceUuid(ParcelUuid(uuid))
            val repeatingCallback = RepeatingCallback()
            // With auto-open, the compact manufacturer record goes into the main packet. Otherwise
            // the main packet carries only the name, power level and UUID, and the full encoded
            // record goes into the scan response.
            if (settings.isAutoOpenEnabled) {
                val openingTypes = settings.openingTypes
                var rank = settings.rank
                val autoOpen = AdvertisementData.encodeCompactAdvert(openingTypes, rank)
                b.addManufacturerData(settings.count, autoOpen)
                val advertiseData = b.build()
                uuid.toString()
                HexUtils.toHex(autoOpen)
                advertiser.startAdvertising(advertiseSettings, advertiseData, repeatingCallback)
            } else {
                val advertiseData = b.build()
                
                val openingTypes = settings.openingTypes
                var rank  = settings.rank
                val channel = settings.channel
                val lock = settings.limit
                val priority = settings.priority
                val enabled = settings.isEnabled
                val secureMode = settings.isSecureMode
                val autoOpen = settings.isAutoOpenEnabled
                val retryEnabled = settings.isRetryEnabled
                val siteId = settings.siteId
                val level = settings.level

                val encodedAdvertisement = AdvertisementData.encodeAdvertisement(
                    openingTypes,
                    rank,
                    channel,
                    lock,
                    priority,
                    enabled,
                    secureMode,
                    autoOpen,
                    retryEnabled,
                    siteId,
                    level
                )

                uuid.toString()
                HexUtils.toHex(encodedAdvertisement)
                // This four-argument overload sends the second AdvertiseData as the scan response,
                // which is returned only when a scanner asks for it.
                advertiser.startAdvertising(advertiseSettings, advertiseData, AdvertiseData.Builder().addManufacturerData(retryPolicy.count, encodedAdvertisement).build(), repeatingCallback)
            }
            list.add(repeatingCallback)
        }
        // This replaces the previous list, so a stop reaches only the callbacks from the latest
        // start.
        repeatCallbacks = list
    }

    @SuppressLint("MissingPermission")
    private fun stopRepeatingAdvertising() {
        val iterator = repeatCallbacks.iterator()
        while (iterator.hasNext()) {
            advertiser.stopAdvertising(iterator.next())
        }
        // Runs after every stop request has been issued.
        super.onRepeatingAdvertisingStopped()
    }

    @SuppressLint("MissingPermission")
    private fun stopTimedAdvertising() {
        val iterator = timedCallbacks.iterator()
        while (iterator.hasNext()) {
            advertiser.stopAdvertising(iterator.next())
        }
        super.onTimedAdvertisingStopped()
    }

    // Apple (0x4C) beacon frame: 0x02 0x15, 16-byte UUID, first 4 app id bytes, measured power
    private fun buildAdvertiseData(settings: ReaderSettings, callbackSettings: Int): AdvertiseData {
        // Byte count: 2 header bytes, 16 UUID bytes, up to 4 app id bytes and 1 power byte make
        // 23. Of the 24 allocated bytes, at least the last one therefore stays zero in array().
        val adv = ByteBuffer.allocate(24)
        adv.put(2)
        adv.put(21)
        // Built from label with toServiceUuid, while the repeating advertisement uses siteCode
        // with toCharacteristicUuid.
        val uuid = AdvertisementData.toServiceUuid(settings.label, callbackSettings)
        val uuidBytes = uuidToBytes(uuid)
        for (uuidByte in uuidBytes) {
            adv.put(uuidByte)
        }

        val appIdb = HexUtils.toBytes(settings.appId)


        // take(4) keeps at most the first four bytes, so a longer appId is cut off. A shorter one
        // leaves more zero bytes at the end.
        for (appIdByte in appIdb.take(4)) {
            adv.put(appIdByte)
        }

        // Fixed measured-power byte of -75, stored as 0xB5.
        adv.put((-75).toByte())

        return AdvertiseData.Builder().addManufacturerData(0x4C, adv.array()).build()
    }

    @SuppressLint("MissingPermission")
    private fun startTimedAdvertising() {
        val settings = retryPolicy
        // Unlike the repeating path, this sets the name with no empty check on vendorId.
        bluetoothManager.adapter.setName(settings.vendorId)
        val list = mutableListOf<TimedCallback>()
        val iterator = settings.openingTypeCodes.iterator()
        while (iterator.hasNext()) {
            val callbackSettings = iterator.next().toInt()
            // Non-connectable, with a 60000 ms timeout after which the platform stops the beacon
            // itself. stopTimedAdvertising can still stop it sooner.
            val advertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(settings.timeoutSeconds)
                .setConnectable(false)
                .setTimeout(60000)
                .setTxPowerLevel(settings.maxRetries)
                .build()
            val timedCallback = TimedCallback()
            advertiser.startAdvertising(advertiseSettings, buildAdvertiseData(settings, callbackSettings), timedCallback)
            list.add(timedCallback)
        }
        timedCallbacks = list
    }


    /**
     * Reports each repeating advertisement separately, so N opening type codes can produce up to N
     * success or failure calls to the base class.
     */
    inner class RepeatingCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            AdvertisementErrorCodeUtils.asString(errorCode)
            restartRepeatingFromCallback()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            handleRepeatingStarted()
        }
    }

    @SuppressLint("MissingPermission")
    inner class TimedCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            AdvertisementErrorCodeUtils.asString(errorCode)
            this@BleAdvertiser.restartTimedFromCallback()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            startRepeatingFromCallback()
        }
    }

    private fun restartRepeatingFromCallback() {
        onAdvertisingFailed()
    }

    private fun handleRepeatingStarted() {
        onRepeatingAdvertisingStarted()
    }

    private fun restartTimedFromCallback() {
        onAdvertisingFailed()
    }

    private fun startRepeatingFromCallback() {
        onTimedAdvertisingStarted()
    }
}
