package app.ble

class ReleaseLambda(val value: KeyScanService) : () -> Unit {
    override fun invoke() {
        val config = value.config
        if (config != null) {
            config.release(ReleaseTask(config))
        }
    }
}
