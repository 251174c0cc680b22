package app.ble;

/**
 * A task queued on the SDK's connection: it runs its work and hands back the control that closes it.
 */
public interface SessionFactory {

    ChannelControl createChannel();
}
