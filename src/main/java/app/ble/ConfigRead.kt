/*
 * Each invocation returns owner.load(key, callback), so the load waits until this is called.
 */
package app.ble

class ConfigRead(private val owner : ConfigBase, private val key : String,
                 private val callback: Callback) : () -> ConfigValue {

    override fun invoke(): ConfigValue {
        return owner.load(key, callback)
    }
}
