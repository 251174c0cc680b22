/*
 * Forwards each invoke() call to the wrapped function and returns its result.
 */
package app.ble

class FunctionWrapper(@JvmField val function: Function0<Any?>) : Function0<Any?> {
    override fun invoke(): Any? {
        return function.invoke()
    }
}
