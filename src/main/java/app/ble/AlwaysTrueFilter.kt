/*
 * Accepts any argument, including null; invoking it always returns true.
 */
package app.ble

object AlwaysTrueFilter : (Any?) -> Boolean {
    override fun invoke(unused: Any?): Boolean {
        return true
    }
}
