/*
 * A predicate that accepts every value, null included, returning true.
 */
package app.ble

object AcceptAllFilter : (Any?) -> Boolean {
    override fun invoke(unused: Any?): Boolean {
        return true
    }
}
