package app.ble;

/**
 * Produces a sequence of messages from a sequence of messages.
 */
public interface ItemFilter {
  public java.lang.Iterable<LogEvent> filter(java.lang.Iterable<? extends LogEvent> items);
}
