package app.ble;

/**
 * Wraps closeChannel as a Runnable so closing can be handed to a thread or executor.
 */
public class ChannelCloser implements Runnable {
    private final ChannelControl channel;

    public ChannelCloser(ChannelControl channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.closeChannel();
    }
}
