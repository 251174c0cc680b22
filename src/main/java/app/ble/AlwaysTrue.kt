/*
 * A two-argument predicate that ignores both arguments and returns true.
 */
package app.ble

object AlwaysTrue : (Any?, Any?) -> Boolean {
    override fun invoke(p1: Any?, p2: Any?): Boolean {
        return true
    }
}
