package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SessionLogger : ConnectionListener {

    private val logger: Logger = LoggerFactory.getLogger(SessionLogger::class.java)

    override fun onStatus(status: String) {
    }

    override fun onStatusCode(status: String, code: Int) {
        Integer.valueOf(code)
    }

    override fun onConnected() {
    }

    override fun onError(failure: Message.Failure) {
    }

    override fun onResponse(message: Message) {
        message.messageType().displayName()
    }

}
