/*
 * Single-method callback that signals completion and carries no result or error.
 */
package app.ble;

public interface CompletionCallback {
  public void onCompleted();
}
