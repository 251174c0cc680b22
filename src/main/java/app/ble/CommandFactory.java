package app.ble;

public interface CommandFactory {
    ChannelIo build();
}
