/*
 * Turns any throwable into a single error notification; the throwable itself is not read.
 */
package app.ble

object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        ErrorNotifier.notifyError()
    }
}
