package app.ble

/**
 * One step of the migration after an upgrade ([MigrationTask]): it moves its stored data to the current
 * scheme and tells how that went.
 */
interface KeyItem {

    fun result(): Result

    enum class Result {
        SKIPPED, MIGRATED, FAILED;

        /** The names the steps give their outcomes. */
        companion object {
            @JvmField val NOT_REQUIRED = SKIPPED
            @JvmField val NOT_FOUND = SKIPPED
            @JvmField val SUCCESS = MIGRATED
            @JvmField val OK = MIGRATED
            @JvmField val NOT_MIGRATED = FAILED
            @JvmField val SAVE_FAILED = FAILED
        }
    }
}
