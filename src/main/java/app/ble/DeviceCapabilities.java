package app.ble;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeviceCapabilities implements DeviceEligibility {

  private static final ThunderhoofStatistics DEFAULT_STATISTICS = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());
  private static final int DEFAULT_TIMEOUT_MS = 1000;
  private final ThunderhoofStatistics statistics;
  private final boolean bleSupported;
  private final boolean nfcSupported;


  private DeviceCapabilities(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
    this.statistics = statistics;
    this.bleSupported = bleSupported;
    this.nfcSupported = nfcSupported;
  }

  private static String deviceInfoCache = StringCodec.decodeShort("", '\u0005', '\u0001');

  private static String deviceModel() {
    return
                                       Build.MANUFACTURER + "/" +
                                       Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + StringCodec.decode("", '\u00b2', '\b', '\u0001');
  }




  /**
   * Create DeviceEligibility from the statistics fetched from the given server.
   *
   * This is a blocking network request, so this method must be called
   * from a background thread.
   *
   * @param context In the prepared example this would be the application context
   * @param client client used for the request
   * @param serverUrl base URL of the statistics server
   */
  public static DeviceEligibility fromServer(Context context, HttpClient client, String serverUrl)
      throws DeviceEligibilityException {
    boolean supportsBle = BleSupportHelper.supportsBle(context);
    boolean supportsNfc = NfcSupportHelper.supportsNfc(context);
    ApiResponse response;
    try {
      URL url = new URL(serverUrl);
      response = client.request(
          new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + deviceModel(), null, null).toURL().toExternalForm(),
          StringCodec.decodeShort("", '\u00b7', '\u0002'),
          null,
          HttpClient.Method.FETCH
      );
    } catch (Exception e) {
      throw new DeviceEligibilityException(StringCodec.decodeShort("", '\u008b', '\u0005'), e);
    }

    if (!response.isSuccess()) {
      throw new DeviceEligibilityException(new StringBuilder(StringCodec.decode("", 'B', '\u00aa', '\u0002')).append(response.getStatusCode()).append(StringCodec.decodeShort("", 'd', '\u0005')).append(response.getBody()).toString());
    }

    ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(response.getBody());

    return new DeviceCapabilities(statistics, supportsBle, supportsNfc);
  }


  public static DeviceEligibility create(Context context) {
    boolean supportsBle = BleSupportHelper.supportsBle(context);
    boolean supportsNfc = NfcSupportHelper.supportsNfc(context);

    return new DeviceCapabilities(DEFAULT_STATISTICS, supportsBle, supportsNfc);
  }

  public static DeviceEligibility createFromDefaultUrl(Context context) throws DeviceEligibilityException {
    HttpClient client = new DefaultConfig(DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
    return fromServer(context, client, DeviceIds.getServerUrl(context));
  }



  @Override
  public final boolean bleVerified() {
    return verifiedBleOpeningTypes().size() == OpeningType.values().length;
  }

  @Override
  public final boolean nfcVerified() {
    return nfcSupported && statistics.supportsNfc();
  }

  @Override
  public final RssiSensitivity recommendedRssiSensitivity() {
    return statistics.rssiCompensation();
  }

  @Override
  public final boolean supportsSeamless() {
    return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
  }

  // Proximity or tap
  @Override
  public final boolean supportsTap() {
    return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
  }

  @Override
  public final boolean supportsTwistAndGo() {
    return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
  }

  @Override
  public final Set<OpeningType> verifiedBleOpeningTypes() {
    if (!bleSupported) return Collections.emptySet();

    Set<OpeningType> types = new HashSet<>();
    for (OpeningType type : OpeningType.values()) {
      if (statistics.supportsOpeningType(type)) types.add(type);
    }
    return types;
  }
}
