package app.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds secure element connections whose key storage depends on the API level.
 */
public class SecureElementProvider {

  public static int guardDivisor = 2;
  public static int guardSeed = 1;
  public static int guardLimit;
  public static int guardOffset;

  private static final Logger LOG;

  static {
      guardLimit = 22;
      LOG = LoggerFactory.getLogger(SecureElementProvider.class);
      if (((guardLimit * (guardSeed + guardLimit)) % guardDivisor) != 0) { guardLimit = 89; guardOffset = 70; }
  }

  public static int sentinelValue() { return 56; }

  private final Context context;

    public SecureElementProvider(Context context) {
        this.context = context;
    }

    public SharedPreferences getPreferences(Context context) {
        try {
            final String pref = StringCodec.decodeShort("liap*qd", '(', '\u0005');
            if (((guardLimit * (guardSeed + guardLimit)) % guardDivisor) != guardOffset) { guardLimit = sentinelValue(); guardOffset = sentinelValue(); }
            // The preferences accessor is looked up by an encoded name
            Method getter = Context.class.getMethod(StringCodec.decode("TScCYSeYYFi]__makads", 'k', '~', '\0'), String.class, int.class);
            Object result;
            try {
                result = getter.invoke(context, pref, 0);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SecureElementConnection openConnection(StatisticsListener service) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        if (((guardLimit * (guardSeed + guardLimit)) % guardDivisor) != guardOffset) { guardLimit = sentinelValue(); guardOffset = sentinelValue(); }
        final SharedPreferences preferences = getPreferences(context);

        final KeyStorage keyStorage;
        if (Build.VERSION.SDK_INT >= 23) {
            keyStorage = new SecureKeyStorage(preferences);
        } else {
            keyStorage = new LegacySecureKeyStorage(deviceInfo);
        }
        final StateStore stateStore = new StateStore(keyStorage, preferences, service);
        return new SeosSecureElementConnection(new ApduTransport(deviceInfo), stateStore);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
