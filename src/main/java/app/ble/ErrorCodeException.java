/*
 * ApduException carrying a short code; throwError constructs one and always throws it.
 */
package app.ble;

public class ErrorCodeException extends ApduException {

  public static final short DEFAULT_CODE = 1;

  public ErrorCodeException(short number) {
    super(number);
  }

  public static void throwError(short code) throws ErrorCodeException {
    throw new ErrorCodeException(code);
  }

}
