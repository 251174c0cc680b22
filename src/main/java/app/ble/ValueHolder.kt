/*
 * A mutable box for a value that may be null. empty() returns one shared instance whose value is
 * null, cast to whatever T the caller asks for.
 */
package app.ble

@Suppress("UNCHECKED_CAST")
class ValueHolder<T> private constructor() {

    private var value : T? = null

    constructor(value: T) : this() {
        this.value = value
    }

    fun getValue() : T? {
        return value
    }

    fun setValue(value: T) {
        this.value = value
    }

    companion object {
        private val EMPTY : ValueHolder<Any?> = ValueHolder()

        @JvmStatic
        fun<T> empty() : ValueHolder<T> {
            return EMPTY as ValueHolder<T>
        }
    }
}
