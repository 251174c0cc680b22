package app.ble

/**
 * A source of configuration read over the network: [getString] gives the blocking read of a URL.
 */
interface ConfigSource {
    enum class Key { ENDPOINT }

    fun getString(url: String, key: Key): () -> ApiResponse
}
