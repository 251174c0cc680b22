package app.ble

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFactory(
    context: ScanConfiguration,
    taskQueue: TaskQueue,
    scheduler: Scheduler,
    scanController: ScannerControl,
    private val filterCreator: SignalFilterCreator
) : ReaderCache<Reader>(context,taskQueue,scheduler,scanController) {


    public override fun onDeviceReady(reader: TrackedDevice): Reader {
       return (reader as ReaderDevice).handle as Reader
    }

    override fun createDevice(protoTitle: String, config: SessionConfig): ReaderDevice {
        return ReaderDevice(
            protoTitle,
            config.name,
            config,
            filterCreator.createFilter(protoTitle)
        )
    }
}
