package app.ble;

/**
 * A standard interface for time sources.
 */
public interface TimeSource {
  /**
   * @return actual time as per the implementer of this class
   */
  long getTimeMillis();
}
