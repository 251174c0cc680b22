package app.ble

/**
 * Reads a value from a server: [getString] gives the read to run in the background.
 */
interface ConfigSource {

    enum class Key(val method: HttpClient.Method) {
        ENDPOINT(HttpClient.Method.FETCH)
    }

    fun getString(url: String, key: Key): () -> ConfigValue
}
