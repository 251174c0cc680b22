package app.ble

// A provider of the key that records are coded with; Shared is the one the record codec starts with
interface KeyProvider {
    object Shared : KeyProvider
}
