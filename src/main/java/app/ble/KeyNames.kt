package app.ble

/**
 * Names of the keystore keys that encrypt the vault data.
 */
object KeyNames {

    enum class Alias {
        DEFAULT;

        /** The alias whose key is used for this name. */
        fun resolve(): Alias = this

        companion object {
            /** The alias of that name, or the fallback for an unknown name. */
            @JvmStatic
            fun parse(name: String?, fallback: Alias): Alias = values().firstOrNull { it.name == name } ?: fallback
        }
    }
}
