/*
 * Keeps card session state in static fields, so all instances share one state code, one stored
 * code, and one lazily created CardSession and SecretBuffers. initialize moves the state code from
 * 0 to 1 and resetChannel moves it back, each reporting an error when called from the wrong state.
 * finish clears the code unconditionally.
 */
package app.ble;

public class StateHolder implements CardSessionState
{
  private static byte stateCode;
  private static byte storedAlgorithm;
  private static CardSession cachedConfig;
  private static SecretBuffers cachedInstance;

  @Override
  public synchronized CardSession getInfo()
  {
    if (cachedConfig == null) cachedConfig = new CardSession();
    return cachedConfig;
  }

  @Override
  public synchronized SecretBuffers getStateResult()
  {
    if (cachedInstance == null) cachedInstance = new SecretBuffers();
    return cachedInstance;
  }

  @Override
  public synchronized void initialize()
  {
    if (stateCode != 0) StateException.throwException((short) 1);
    stateCode = 1;
  }

  @Override
  public synchronized byte getCode()
  {
    return stateCode;
  }

  @Override
  public void setCode(byte code)
  {
    // Stored apart from the state code and read back only through getFlags.
    storedAlgorithm = code;
  }

  @Override
  public synchronized void resetChannel()
  {
    if (stateCode == 0) StateException.throwException((short) 2);
    stateCode = 0;
  }

  @Override
  public byte getFlags()
  {
    return storedAlgorithm;
  }

  @Override
  public synchronized void finish()
  {
    stateCode = 0;
  }

  @Override
  public void close()
  {
    if (cachedConfig != null) cachedConfig.releaseResources();
  }
}
