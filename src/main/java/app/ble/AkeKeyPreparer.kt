/*
 * Prepares the given AKE key, then installs it as the codec's shared state.
 */
package app.ble

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

internal fun prepareAkeKey(key: SetupAkeKey) {
    key.prepare()
    val shared = KeyProvider.Shared
    RecordCodec.setSharedState(key as KeyProvider)
}
