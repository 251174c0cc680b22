/*
 * When run, shuts down the owner's config, if present, with a ScanStopTask built on it.
 */
package app.ble

internal class ReleaseLambda(val value: JobOwner) : () -> Unit {
    override fun invoke() {
        // Read once into a local so the null check and the shutdown use the same instance.
        val config = value.config
        if (config != null) {
            config.shutdown(ScanStopTask(config))
        }
    }
}
