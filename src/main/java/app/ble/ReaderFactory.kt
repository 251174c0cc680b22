package app.ble

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFactory(
    context: ModuleContext,
    taskQueue: TaskQueue,
    scheduler: Scheduler,
    scanController: ScanController,
    private val filterCreator: SignalFilterCreator
) : ReaderCache<Reader>(context,taskQueue,scheduler,scanController) {


    public override fun unwrapReader(reader: Reader): Reader {
       return (reader as ReaderDevice).handle as Reader
    }

    override fun createDevice(protoTitle: String, config: SessionConfig): ReaderDevice {
        return ReaderDevice(
            protoTitle,
            config.settings,
            config,
            filterCreator.createFilter(protoTitle)
        )
    }
}
