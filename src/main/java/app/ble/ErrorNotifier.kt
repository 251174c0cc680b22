package app.ble

import org.slf4j.LoggerFactory

/**
 * Notes that a background statistics task failed.
 */
object ErrorNotifier {
    private val logger = LoggerFactory.getLogger(ErrorNotifier::class.java)

    @JvmStatic
    fun notifyError() {
        logger.warn("statistics task failed")
    }
}
