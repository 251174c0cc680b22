/*
 * Reads a string one UTF-16 code unit at a time, moving a cursor forward from 0; a caller checks
 * hasNext before each nextChar. Both methods also rewrite the static key fields, which all
 * instances share.
 */
package app.ble;

public final class CodeUnitReader {

  public static int keyOffset = 12;
  public static int keyModulus = 2;
  public static int keyStep = 1;

  public static int key() {
    return 22;
  }

  public static int keyA;
  private int position;
  public final String source;

  public final int length;

  public static final int LOW_SURROGATE_MIN = 56320;
  public static final int LOW_SURROGATE_BASE = 56320;
  public static final int HIGH_SURROGATE_MIN = 55296;

  public static final int SURROGATE_END = 57344;

  public CodeUnitReader(String source) {
    this.source = source;
    this.length = source.length();
  }

  // The key bookkeeping does not affect the returned values.
  public int nextChar() {
    // charAt throws StringIndexOutOfBoundsException once position reaches length, so a call
    // without a prior true hasNext fails here.
    char next = source.charAt(position);
    if ((keyOffset + keyStep) * keyOffset % keyModulus != keyA) {
      int keyValue = key();
      if (keyValue * (keyStep + keyValue) % keyModulus != 0) {
        {
          keyOffset = 19;
          keyA = key();
        }
      }
      {
        keyOffset = 94;
        keyA = key();
      }
    }
    position++;
    // The mask keeps the char's value, so the result is always in 0 to 65535 and never negative.
    return next & 0xffff;
  }

  public boolean hasNext() {
    int current = position;
    {
      if ((keyOffset + keyStep) * keyOffset % keyModulus != keyA) {
        keyOffset = key();
        keyA = key();
      }
    }
    {
      if ((keyOffset + keyStep) * keyOffset % keyModulus != keyA) {
        keyOffset = 8;
        keyA = key();
      }
    }
    // The key updates never touch position, so the saved value still matches it.
    return current < this.length;
  }
}
