/*
 * Both methods always call ResponseException.throwError with the same status value before doing
 * any work, so neither uses its buffers or offsets.
 */
package app.ble;

public class ApduHandler {

  public short processApdu(byte[] apdu, short apduOffset, byte[] outBuffer, short outOffset, short cla, short ins, short p1, short p2) {
    ResponseException.throwError((short) 27265);
    return 0;
  }

  public void processResponse(byte[] outBuffer, short outOffset, short outLength, byte[] statusWordBuffer, short sw1sw2Offset, short unused, short commandCla, short commandIns) {
    ResponseException.throwError((short) 27265);
  }
}
