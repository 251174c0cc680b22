/*
 * Returns a throwable's full printed stack trace, including causes, as a String.
 */
package app.ble

import java.io.PrintWriter
import java.io.StringWriter

fun stackTraceToString(throwable: Throwable): String {
    val writer = StringWriter()
    throwable.printStackTrace(PrintWriter(writer))
    return writer.toString()
}
