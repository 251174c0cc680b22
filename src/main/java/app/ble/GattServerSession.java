package app.ble;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The framed APDU session of a reader connected to the phone's GATT server.
 */
public class GattServerSession extends BleSession {
    private static final Logger LOG = LoggerFactory.getLogger(GattServerSession.class);

    public GattServerSession(SessionCallbacks listener, ApduChunker messageCodec, ChannelFactory sessionFactory,
                             TaskQueue connectionManager, ConnectionOptions cfg, MessageEncoder encoder,
                             FragmentQueue fragmentQueue, TimeoutController timeoutController) {
        super(listener, messageCodec, sessionFactory, connectionManager, cfg, encoder, fragmentQueue, timeoutController);
    }

    @Override
    public void onChannelReady() {
        LOG.trace("session timed out");
    }

    @Override
    public void onDisconnected() {
        LOG.trace("end of transmission received");
    }

    @Override
    public void onFrame(Frame2 frame) {
        LOG.trace("sending frame {}", frame.getType());
    }

    @Override
    public void onResponse(byte[] message, byte[] response) {
        LOG.trace("answer after the reader session closed, dropped");
    }
}
