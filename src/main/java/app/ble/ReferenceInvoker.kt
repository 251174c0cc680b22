/*
 * Each invocation passes the stored Controller to Controller.runTarget.
 */
package app.ble

class ReferenceInvoker(private val receiver : Controller) : () -> Unit {
    override fun invoke() {
        Controller.runTarget(receiver)
    }
}
