/*
 * Runs one BLE exchange over a secure channel and must be connected before any other call, since
 * the channel field stays null until then. connect builds the channel and starts the timeouts, and
 * onDataReceived parses each inbound fragment into a frame. Frames gather in the assembler until a
 * whole message can go through the channel. Responses are chunked into the fragment queue, which
 * readNextFragment empties for sending. A last frame queues the EOT message, and handleDisconnect
 * or close stops the timers and closes the channel.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the hooks for timeout, end of transmission, each outgoing frame and each
 * channel response; the session calls them at fixed points in the flow.
 */
public abstract class BleSession implements SessionHandler, TimeoutController.Listener<TimeoutReason> {
    private static final Logger LOG = LoggerFactory.getLogger(BleSession.class);

    private final SessionCallbacks listener;
    private final ApduChunker messageCodec;
    private final ChannelFactory channelFactory;
    private final TaskQueue connectionManager;
    private final FragmentQueue fragmentQueue;
    private final MessageAssembler assembler;
    private final ConnectionOptions config;
    private final TimeoutController timeoutController;

    private ChannelIo secureChannel;
    /**
     * Taken from the config at each connect; it is false before the first connect, so MTU changes
     * that arrive earlier are ignored.
     */
    private boolean mtuNegotiated = false;
    /**
     * Set by connect and cleared at EOT and in close; a repeat connect on an open channel is
     * accepted only while it matches this device.
     */
    private Device connectedDevice;

    public BleSession(SessionCallbacks listener, ApduChunker messageCodec, ChannelFactory channelFactory,
                      TaskQueue connectionManager, ConnectionOptions cfg, MessageAssembler assembler,
                      FragmentQueue fragmentQueue, TimeoutController timeoutController) {
        this.listener = listener;
        this.messageCodec = messageCodec;
        this.channelFactory = channelFactory;
        this.connectionManager = connectionManager;
        this.config = cfg;
        this.assembler = assembler;
        this.fragmentQueue = fragmentQueue;
        this.timeoutController = timeoutController;
    }

    /**
     * The channel holding more data after the exchange sends the pair to onResponse; otherwise the
     * response is split into frames that readNextFragment will return.
     */
    private void transceiveMessage() {
        byte[] data = assembler.takeMessage();

        byte[] response = secureChannel.transceive(data);
        if (secureChannel.hasData()) {
            onResponse(data, response);
        } else {
            this.fragmentQueue.load(response, getMessageCodec());
        }
    }

    public FragmentQueue getFragmentQueue() {
        return fragmentQueue;
    }

    @Override
    public boolean hasPendingOutput() {
        // An empty queue counts as finished (0 == 0), so nothing is pending before the first load.
        return !this.fragmentQueue.isFinished();
    }

    public ApduChunker getMessageCodec() {
        return messageCodec;
    }

    public SessionCallbacks getListener() {
        return listener;
    }

    @Override
    public boolean isChannelOpen() {
        return secureChannel != null && secureChannel.isOpen();
    }
    public abstract void onTimedOut();

    public ChannelIo getSecureChannel() {
        return secureChannel;
    }

    @Override
    public boolean connect(Device device) {
        LOG.trace("connect(...) called, started? {}", device.address());

        if (!isChannelOpen()) {
            connectedDevice = device;
            mtuNegotiated = config.shouldNegotiateMtu();
            // Timeouts are configured before the channel is built, and the timer starts only once
            // the channel exists.
            this.timeoutController.startSession(connectionManager, this, config.getConnectionTimeout(),
                    config.getDisconnectionTimeout(), config.getApduTimeout(), config.getApduFragmentTimeout());

            this.secureChannel = this.channelFactory.build();
            this.timeoutController.startTimer();

            // Data the new channel already holds is queued at once, so it is the first output
            // readNextFragment gives.
            if (secureChannel.hasData()) {
                byte[] data = secureChannel.receive();
                this.fragmentQueue.load(data, messageCodec);
            }
            return true;
        } else {
            // already open: accepted only for the same device with a message not yet started
            return connectedDevice != null
                    && connectedDevice.address().equals(device.address())
                    && fragmentQueue.isAtStart();
        }
    }
    public abstract void onEndOfTransmission();

    @Override
    public void handleDisconnect(TimeoutReason reason, long timestamp) {
        // Session timers stop first so no further timeout fires while the subclass hook, the
        // listener and the channel close run.
        LOG.trace("handleDisconnect: reason={}, timestamp={}", reason.message, timestamp);
        timeoutController.stopSession();
        onTimedOut();
        listener.onSessionTimeout(reason, timestamp);
        secureChannel.close();
    }

    @Override
    public void stopTimers() {
        timeoutController.stopAll();
    }

    public TimeoutController getTimeoutController() {
        return timeoutController;
    }

    @Override
    public void onDataReceived(byte[] data) {
        // On a channel that is not open, a channel still holding data makes this return with the
        // fragment unprocessed; otherwise one receive() is drained and the fragment is processed
        // as usual.
        if (!secureChannel.isOpen()) {
            if (secureChannel.hasData()) {
                LOG.trace("Caching data (for insecure channel)");
                return;
            } else {
                secureChannel.receive();
            }
        }
        LOG.trace("onDataReceived() called");
        this.listener.onFragmentReceived(data);
        // Each fragment restarts the response timer; it is cancelled once the message is complete
        // or ends.
        timeoutController.resetResponseTimer();
        Frame2 f = messageCodec.parseFrame(data);
        // The last frame ends the exchange: its payload plus the configured EOT payload becomes
        // the next output, and clearing the device makes a later repeat connect return false.
        if (f.isLastFrame()) {
            timeoutController.cancelResponseTimer();
            Message2 message = new Message2(f.getPayload());
            message.setEotPayload(config.getEotPayload());
            fragmentQueue.loadFromMessage(message, messageCodec);
            onEndOfTransmission();
            connectedDevice = null;
            listener.onEot(f.getPayload());
        } else {
            assembler.addFrame(f);
            // Non-final frames build up until the assembler reports a full message; until then the
            // response timer waits for the next fragment.
            if (assembler.hasMessage()) {
                timeoutController.cancelResponseTimer();
                transceiveMessage();
            } else {
                timeoutController.startResponseTimer();
            }
        }
    }

    public abstract void onFrame(Frame2 frame);

    @Override
    public byte[] readNextFragment() {
        if (hasPendingOutput()) {
            // Read before next() advances the position, so the timeout restarts only on the first
            // fragment of each newly loaded queue.
            boolean atStart = fragmentQueue.isAtStart();
            Frame2 frame = fragmentQueue.next();
            onFrame(frame);
            if (atStart) {
                this.timeoutController.restartTimeout();
            }
            byte[] data = frame.toBytes();
            this.listener.onSendingFragment(data);
            return data;
        } else {
            // Null tells the caller nothing is left to send.
            return null;
        }
    }

    public ConnectionOptions getConfig() {
        return config;
    }

    @Override
    public void onMtuChanged(int mtu) {
        // With negotiation off, the chunker keeps its frame size whatever MTU is reported.
        if (mtuNegotiated) {
            this.messageCodec.setFrameSize(mtu);
        }
    }

    public abstract void onResponse(byte[] message, byte[] response);

    @Override
    public void close() {
        timeoutController.stopSession();
        secureChannel.close();
        assembler.reset();
        fragmentQueue.clear();
        connectedDevice = null;
        timeoutController.release();
    }
}
