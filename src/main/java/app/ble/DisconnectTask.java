/*
 * Runnable that shuts down a reader connection through the gateway, then reports completion
 * through an optional callback; which steps run depends on whether the gateway's session is valid.
 */
package app.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DisconnectTask implements Runnable {

    public final ReaderOpeningHandler gateway;
    public final Function0 onComplete;

    public DisconnectTask(ReaderOpeningHandler readerOpeningHandler, Function0 function0) {
        this.gateway = readerOpeningHandler;
        this.onComplete = function0;
    }


    @Override
    public final void run() {
        // With a valid session, resources are released, the gateway is marked closing, and the
        // completion callback goes to notifyComplete instead of being run here.
        if (ReaderOpeningHandler.getSession(this.gateway).isValid(this.gateway)) {
            ReaderOpeningHandler.releaseResources(this.gateway);
            ReaderOpeningHandler.setClosing(this.gateway, true);
            ReaderOpeningHandler.notifyComplete(this.gateway, this.onComplete);
            return;
        }
        this.gateway.getState().getGatt().requestDisconnect();
        // closes the GATT client session: disposes it, destroys its handler, closes the client, resets the callbacks
        ReaderOpeningHandler.releaseResources(this.gateway);
        ReaderOpeningHandler.ConnectionState state2 = this.gateway.getState();
        state2.getScanner().release();
        Function0 onDisconnected = ReaderOpeningHandler.getOnDisconnected(this.gateway);
        // The completion callback runs only when no disconnect callback is set or that callback
        // returns null; onComplete may itself be null.
        if (onDisconnected == null || ((Unit) onDisconnected.invoke()) == null) {
            Function0 onComplete = this.onComplete;
            if (onComplete != null) {
                onComplete.invoke();
            }
        }
    }

}
