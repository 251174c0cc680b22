package app.ble

/** The steps whose data a migration moved to the current scheme. */
class MigrationSummary(list: List<String>) : BaseLogEvent(LogEvent.EventType.MIGRATION, "migrated" to list)
