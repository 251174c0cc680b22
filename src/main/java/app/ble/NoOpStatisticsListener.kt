package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NoOpStatisticsListener : StatisticsListener {

    private val logger: Logger = LoggerFactory.getLogger(NoOpStatisticsListener::class.java)

    override fun onStatus(status: String) {
    }

    override fun invokeMethod(appsFlyerId: String, deviceNumber: Int) {
        Integer.valueOf(deviceNumber)
    }

    override fun onConnected() {
    }

    override fun timeEvent(type: LogEvent.EventType) {
    }

    override fun onResponse(event: LogEvent) {
        event.type.eventName()
    }

}
