/*
 * Unchecked protocol error with a recoverable flag; the one-argument constructor sets it to true.
 */
package app.ble;

@SuppressWarnings("serial")
public class ProtocolException extends RuntimeException {

  private final boolean recoverable;

  public ProtocolException(String message) {
    this(message, true);
  }

  public ProtocolException(String message, boolean recoverable) {
    super(message);
    this.recoverable = recoverable;
  }

  public boolean isRecoverable() {
    return recoverable;
  }
}
