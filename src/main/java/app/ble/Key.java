/*
 * Source of short and byte values, with reset and an initialization check.
 */
package app.ble;

public interface Key {
  public void reset();
  public boolean isInitialized();
  public short readShort();
  public byte readByte();
}
