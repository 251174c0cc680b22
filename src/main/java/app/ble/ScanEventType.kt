package app.ble

/**
 * The kind of a [ScanEvent]. The tree names none of its kinds and nothing produces scan events yet.
 */
enum class ScanEventType
