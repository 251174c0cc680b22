package app.ble;

/**
 * A {@code ChannelControl} represents a specific connection logical level control.
 */
public interface ChannelControl {
  /**
   * Returns: {@code true} if this channel is opened one.
   */
  boolean isOpen();

  /**
   * Closes this channel.
   */
  void closeChannel();
}
