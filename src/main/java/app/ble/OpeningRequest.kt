package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class OpeningRequest(
    private val config: ReaderProfile,
    private val action: OpeningTriggerAction,
    private val reader: Reader
){
    fun getAction(): OpeningTriggerAction {
        return action
    }

    fun getTriggerAction(): OpeningTriggerAction {
        return action
    }

    fun getReader(): Reader {
        return reader
    }

    fun getConfig(): ReaderProfile {
        return config
    }

    fun getReaderRef(): Reader {
        return reader
    }

    fun getConfigValue(): ReaderProfile {
        return config
    }
}
