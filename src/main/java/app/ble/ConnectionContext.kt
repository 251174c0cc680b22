package app.ble

import com.assaabloy.seos.access.apdu.StatusWord

import org.slf4j.Logger

internal interface ConnectionContext {

    fun handleEvent(result: ServerEvent)

    fun handleStatus(result: StatusWord) : Any?
        = null

    fun getState(): Any

    val logger: Logger?

    val manager: EventBus

    val label: String

    fun getResult(): Any
}
