/*
 * Gives callers the fixed NetworkParameters and opens network readers either in the background
 * through NetworkReadAction or inline through ReaderSessions.runSession.
 */
package app.ble

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

class NetworkReaderImpl(private val parameters: NetworkParameters, private val eventBus: EventBus)
    : NetworkReaderController {

    override fun networkConfiguration(): NetworkParameters {
        return parameters
    }

    override fun openNetworkReader(uri: Uri) {
        runInBackground(NetworkReadAction(this, uri))
    }

    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        // This call blocks until the session returns. The connection label is host, colon, port
        // and then path, so host h, port 9000 and path /r give "h:9000/r".
        return ReaderSessions.runSession(
            MobileKeysApi.getInstance().mobileKeys,
            ReaderConnection(uri.getHost() + ":" + uri.getPort() + uri.getPath(), eventBus),
            SocketResource(parameters, uri)
        )
    }
}
