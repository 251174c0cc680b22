package app.ble

// Holds the key provider that the records' codec shares
object RecordCodec {
    private var sharedState: KeyProvider = KeyProvider.Shared

    @JvmStatic
    fun setSharedState(provider: KeyProvider) {
        sharedState = provider
    }
}
