package app.ble;

/**
 * A simple encapsulation of byte array.
 *
 * It simply wraps the array without copying its content.
 */
public class BytesWrapper implements ByteSource2 {

  private byte[] bytes;

  /**
   * toBytes returns this same array, so changes made on either side show on the other.
   */
  public BytesWrapper(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public byte[] toBytes() {
    return bytes;
  }
}
