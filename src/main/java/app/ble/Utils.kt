package app.ble

object Utils {

    /** The simple class name of a step, as the migration reports it. */
    @JvmStatic
    fun simpleNameOf(item: Any): String = item.javaClass.simpleName
}
