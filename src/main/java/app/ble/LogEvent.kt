package app.ble

/**
 * An SDK event reported to a [StatisticsListener]: its kind, its values and the counters it adds.
 */
interface LogEvent {
    val type: EventType
    val values: Map<String, Any>
    fun getExtras(): Map<String, Number>

    enum class EventType {
        COUNT, NAME, INDEX, SCAN, ERROR, STATUS, ERROR_LEVEL, ERROR_CODE, FILTER, DEFAULT, INT_PAIR, MIGRATION;

        fun eventName(): String = name
    }
}
