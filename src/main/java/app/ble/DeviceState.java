package app.ble;

public interface DeviceState {

  public String getName();

  public String getVersion() throws IllegalAccessException, NoSuchMethodException;

  public String getDeviceId();

  public String getFirmwareVersion();

  public void setAddress(String address) throws IllegalAccessException, NoSuchMethodException;

  public String getLabel();

  public void reset();

  public void setEnabled(boolean pressed) throws IllegalAccessException, NoSuchMethodException;

  public boolean isActive();

  public void setToken(String token);

  public String getCode() throws IllegalAccessException, NoSuchMethodException;

  public String getUrl();

  public String getPath();

  public String getHost();

  public boolean isOpen();

  public long getDelay(String action);

  public String getSerial();

  public boolean isReady();

  public void setTimeout(long delay);

  public long getTimestamp();

  public long getCount();

  public boolean isValid();

  public void setValue(String name, long value);

  public boolean isLocked();

  public String getKey();

  public boolean isSecure();
}
