package app.ble

/**
 * Where the tracker reads the user id it adds to every event.
 */
interface TrackerStorage {
    val userId: String
}
