/*
 * Sets up and launches one BLE scan-based opening run for a controller. run builds a device
 * matcher, opens a GATT session through the controller's session factory and creates the root
 * opening trigger against the controller. It then builds a reader factory from the scanning
 * params' signal filter creator and starts the scanner listening. Everything is handed to a
 * ScanOpeningTask started via startOpening, after which finishScan is called on the controller.
 */
package app.ble

import android.content.Context
import android.content.IntentFilter

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderScanningParams
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

/**
 * 用于开始扫描的 Runnable。
 * 创建 GATT 会话和扫描开门任务并启动开门任务，另外创建一个 IntentFilter。
 */
class ScanStarter(val manager: BleScanController, val context: Context, val configuration: ScanConfiguration) : Runnable {

    override fun run() {
        // One matcher is shared: its matchDevice result goes to the GATT session, and the matcher
        // itself goes to the opening task.
        val deviceMatcher = DeviceMatcher()
        // 创建 GATT 会话
        val gattSession = manager.sessionFactory.connect(
                context,
                manager.taskQueue,
                configuration.lockServiceCodeUuids(),
                manager,
                configuration.readerConnectionParams,
                deviceMatcher.matchDevice()
        )
        // 触发
        configuration.rootOpeningTrigger.create(manager)
        // Only the signal filter creator is taken from the scanning params, to build the reader
        // factory.
        val readerScanningParams: ReaderScanningParams = configuration.readerScanningParams
        val signalFilterCreator: SignalFilterCreator = readerScanningParams.signalFilterCreator
        val readerFactory = manager.createReaderFactory(configuration, manager.taskQueue, signalFilterCreator)
        // The same trigger mediator created against the controller above becomes the task's root.
        val rootTask: OpeningTriggerMediator = configuration.rootOpeningTrigger
        // Wraps the controller's server event source for the opening task.
        val eventSource = ServerEvent(manager.serverEventSource())
        // Like the GATT session, the scanner takes the controller's task queue and the controller
        // itself.
        val scanner = manager.scannerFactory.createScanner(context, manager.taskQueue, manager, configuration)
        // Listening is started before the task is built, so the task receives a scanner already
        // told to listen.
        scanner.startListening()
        val scanningOpeningTask = BleScanController.ScanOpeningTask(
            deviceMatcher, context,  readerFactory,  rootTask,  eventSource,
            configuration,  scanner,
            gattSession
        )
        manager.startOpening(scanningOpeningTask)

        val intentFilter = IntentFilter(StringCodec.decode("", 'T', '\u00d6', '\u0001'))
        intentFilter.addAction(StringCodec.decodeShort("", 'H', '\u0000'))
        // Called right after startOpening returns, on the same thread running this Runnable.
        manager.finishScan()
    }
}
