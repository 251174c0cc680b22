package app.ble

// The target a ReferenceInvoker is bound to: runTarget runs it
class Controller(private val target: () -> Unit) {
    companion object {
        @JvmStatic
        fun runTarget(controller: Controller) = controller.target()
    }
}
