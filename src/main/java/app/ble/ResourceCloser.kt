/*
 * Collects Closeable objects so that one close call shuts them all down.
 */
package app.ble

import java.io.Closeable

internal class ResourceCloser : Closeable {
    private val closeables = mutableListOf<Closeable>()

    /**
     * Returns its argument unchanged, so a resource can be created and registered in one
     * expression.
     */
    fun <T : Closeable> register(closeable : T) : T {
        closeables.add(closeable)
        return closeable
    }

    // Closes in reverse registration order and rethrows the first failure.
    override fun close() {
        var error : Throwable? = null

        if (closeables.isNotEmpty()) {
            closeables.listIterator(closeables.size).apply {
                while (hasPrevious()) {
                    val closeable = previous()
                    try {
                        closeable.close()
                    } catch (t: Throwable) {
                        // Closing goes on after a failure. With A and then B registered and both
                        // failing, B's exception is thrown and A's is dropped.
                        error = error ?: t
                    }
                }
            }
        }
        error?.let {
                throw it
        }
    }
}
