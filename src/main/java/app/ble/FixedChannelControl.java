package app.ble;

public class FixedChannelControl implements ChannelControl {
    private final boolean open;

    public FixedChannelControl(boolean open) {
        this.open = open;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void closeChannel() {
    }
}
