package app.ble;

public class ChannelCloser implements Runnable {
    private final ChannelControl worker;

    public ChannelCloser(ChannelControl worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.closeChannel();
    }
}
