package app.ble

import android.net.Uri

/**
 * Opens the reader.
 */
class NetworkReadAction(
    @JvmField val reader: NetworkReaderImpl,
    @JvmField val uri: Uri
) : () -> Unit {

    /**
     * Opens the reader.
     */
    override fun invoke() {
        reader.openNetworkReaderSynchronous(uri)
    }
}
