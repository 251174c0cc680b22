package app.ble;

public class BooleanFlag implements ChannelControl {
    private final boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isOpen() {
        return enabled;
    }

    @Override
    public void closeChannel() {
    }
}
