package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleSession implements SessionHandler, TimeoutController.Listener<TimeoutReason> {
    private static final Logger LOG = LoggerFactory.getLogger(BleSession.class);

    private final SessionCallbacks listener;
    private final ApduChunker messageCodec;
    private final ChannelFactory sessionFactory;
    private final TaskQueue connectionManager;
    private final FragmentQueue fragmentQueue;
    private final MessageEncoder encoder;
    private final ConnectionOptions config;
    private final TimeoutController timeoutController;

    private ChannelIo secureChannel;
    private boolean mtuNegotiated = false;
    private Device connectedDevice;

    public BleSession(SessionCallbacks listener, ApduChunker messageCodec, ChannelFactory sessionFactory,
                      TaskQueue connectionManager, ConnectionOptions cfg, MessageEncoder encoder,
                      FragmentQueue fragmentQueue, TimeoutController timeoutController) {
        this.listener = listener;
        this.messageCodec = messageCodec;
        this.sessionFactory = sessionFactory;
        this.connectionManager = connectionManager;
        this.config = cfg;
        this.encoder = encoder;
        this.fragmentQueue = fragmentQueue;
        this.timeoutController = timeoutController;
    }

    private void sendPendingFragment() {
        byte[] data = encoder.nextFragment();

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
    public abstract void onChannelReady();

    public ChannelIo getSecureChannel() {
        return secureChannel;
    }

    @Override
    public boolean connect(Device device) {
        LOG.trace("connect(...) called, started? {}", device.address());

        if (!isChannelOpen()) {
            connectedDevice = device;
            mtuNegotiated = config.shouldNegotiateMtu();
            this.timeoutController.startSession(connectionManager, this, config.getConnectionTimeout(),
                    config.getDisconnectionTimeout(), config.getApduTimeout(), config.getApduFragmentTimeout());

            this.secureChannel = this.sessionFactory.build();
            this.timeoutController.startTimer();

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
    public abstract void onDisconnected();

    @Override
    public void handleDisconnect(TimeoutReason reason, long timestamp) {
        LOG.trace("handleDisconnect: reason={}, timestamp={}", reason.message, timestamp);
        timeoutController.stopSession();
        onChannelReady();
        listener.onSessionTimeout(reason, timestamp);
        secureChannel.close();
    }

    @Override
    public void flushOutgoing() {
        timeoutController.stopAll();
    }

    public TimeoutController getTimeoutController() {
        return timeoutController;
    }

    @Override
    public void onDataReceived(byte[] data) {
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
        timeoutController.resetResponseTimer();
        Frame2 f = messageCodec.parseFrame(data);
        if (f.isLastFrame()) {
            timeoutController.cancelResponseTimer();
            Message2 message = new Message2(f.getPayload());
            message.setEotPayload(config.getEotPayload());
            fragmentQueue.loadFromMessage(message, messageCodec);
            onDisconnected();
            connectedDevice = null;
            listener.onEot(f.getPayload());
        } else {
            encoder.addFrame(f);
            if (encoder.hasPendingFragment()) {
                timeoutController.cancelResponseTimer();
                sendPendingFragment();
            } else {
                timeoutController.startResponseTimer();
            }
        }
    }

    public abstract void onFrame(Frame2 frame);

    @Override
    public byte[] readNextFragment() {
        if (hasPendingOutput()) {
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
            return null;
        }
    }

    public ConnectionOptions getConfig() {
        return config;
    }

    @Override
    public void notifyStatus(int mtu) {
        if (mtuNegotiated) {
            this.messageCodec.setFrameSize(mtu);
        }
    }

    public abstract void onResponse(byte[] message, byte[] response);

    @Override
    public void close() {
        timeoutController.stopSession();
        secureChannel.close();
        encoder.reset();
        fragmentQueue.clear();
        connectedDevice = null;
        timeoutController.release();
    }
}
