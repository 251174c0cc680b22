package app.ble;

/**
 * A transaction the queue runs; its {@link ChannelControl} hands the result to the caller.
 */
public interface SessionFactory {

    ChannelControl createChannel();
}
