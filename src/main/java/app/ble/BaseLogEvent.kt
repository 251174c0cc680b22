/*
 * Holds an event type and its pairs as a map, a later duplicate key overriding an earlier one;
 * extras default to empty.
 */
package app.ble

open class BaseLogEvent(override val type: LogEvent.EventType, vararg values: Pair<String, Any>) : LogEvent{
    override val values: Map<String, Any> = values.toMap()
    override fun getExtras(): Map<String, Number> = emptyMap()
}
