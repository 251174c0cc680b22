/*
 * Keeps a two-byte status word in a buffer that the constructor or setStatus write and getStatus
 * reads back as a short.
 */
package app.ble;

public class StatusWordException extends Exception{
  private byte[] buffer = CryptoHub.newByteArray((short) 2, (byte) 1);

  public StatusWordException(short status) {
    ArrayOps.putShort(buffer, (short) 0, status);
  }

  public static void throwStatus(short status) throws StatusWordException {
    throw new StatusWordException(status);
  }

  public short getStatus() {
    return ArrayOps.getShort(buffer, (short) 0);
  }

  public void setStatus(short status) {
    // Example: 0x6A82 puts 0x6A at index 0 and 0x82 at index 1.
    ArrayOps.fill(buffer, (short) 0, (short) 1, (byte) (status >>> 8));
    ArrayOps.fill(buffer, (short) 1, (short) 1, (byte) status);
  }
}
