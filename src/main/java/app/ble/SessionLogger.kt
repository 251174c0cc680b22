package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SessionLogger : ConnectionListener {

    private val logger: Logger = LoggerFactory.getLogger(SessionLogger::class.java)

    override fun onStatus(status: String) {
    }

    override fun invokeMethod(status: String, code: Int) {
        Integer.valueOf(code)
    }

    override fun onConnected() {
    }

    override fun timeEvent(type: LogEvent.EventType) {
    }

    override fun onResponse(message: LogEvent) {
        message.type.eventName()
    }

}
