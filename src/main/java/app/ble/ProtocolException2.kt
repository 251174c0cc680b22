/*
 * An unchecked exception that carries only a message and is visible within this module.
 */
package app.ble

internal class ProtocolException2(message: String) : RuntimeException(message)
