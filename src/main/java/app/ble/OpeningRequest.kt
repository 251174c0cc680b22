package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

// The reader's profile: its settings and connection options, as the reader session keeps them
typealias ReaderProfile = SessionProfile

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
