package app.ble

import com.assaabloy.seos.access.apdu.StatusWord

import org.slf4j.Logger

internal interface EventHandler {

    fun handleEvent(result: ServerEvent)

    fun handleStatus(result: StatusWord) : Any?
        = null

    fun getState(): Any

    fun getLogger(): Logger?

    fun getManager(): EventBus

    fun getLabel(): String

    fun getResult(): Any
}
