package app.ble;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The framed APDU session of a reader connected to the phone's GATT server.
 */
public class GattServerSession extends BleSession {
    private static final Logger LOG = LoggerFactory.getLogger(GattServerSession.class);

    public GattServerSession(SessionCallbacks listener, ApduChunker messageCodec, ChannelFactory channelFactory,
                             TaskQueue connectionManager, ConnectionOptions cfg, MessageAssembler assembler,
                             FragmentQueue fragmentQueue, TimeoutController timeoutController) {
        super(listener, messageCodec, channelFactory, connectionManager, cfg, assembler, fragmentQueue, timeoutController);
    }

    @Override
    public void onTimedOut() {
        LOG.trace("session timed out");
    }

    @Override
    public void onEndOfTransmission() {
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
