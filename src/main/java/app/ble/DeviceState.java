/*
 * Describes a device's identity and state: ids, versions, manufacturer, model, OS, push provider,
 * BLE and HCE support, and lock, ready, active and secure flags. It also stores a properties
 * checksum and an update time for each endpoint id. Some accessors declare the reflection
 * exceptions IllegalAccessException and NoSuchMethodException.
 */
package app.ble;

public interface DeviceState {

  public String getOpenMobileApiVersion();

  public String getVersion() throws IllegalAccessException, NoSuchMethodException;

  public String getDeviceId();

  public String getSimOperator();

  public void setAddress(String address) throws IllegalAccessException, NoSuchMethodException;

  public String getManufacturer();

  public void reset();

  public void setEnabled(boolean pressed) throws IllegalAccessException, NoSuchMethodException;

  public boolean isActive();

  public void setToken(String token);

  public String getCode() throws IllegalAccessException, NoSuchMethodException;

  public String getModel();

  public String getPushProvider();

  public String getOsVersion();

  public boolean supportsHce();

  /**
   * Reads back the time stored by setUpdateTime for the same endpoint id.
   */
  public long getUpdateTime(String endpointId);

  public String getSdkVersion();

  public boolean isReady();

  public void setPropertiesChecksum(long checksum);

  public long getTimestamp();

  public long getPropertiesChecksum();

  public boolean supportsBle();

  public void setUpdateTime(String endpointId, long time);

  public boolean isLocked();

  public String getKey();

  public boolean isSecure();
}
