/*
 * Declares a factory whose build method produces a ChannelIo.
 */
package app.ble;

public interface ChannelFactory {
    ChannelIo build();
}
