package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.selbevia.origo.api.OrigoMobileKeysApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host app's part, once: it initialises the SDK through its start and prints what the SDK's parts give.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: BLE hardware, Bluetooth on, and the user has granted the app its Bluetooth permissions.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        OrigoMobileKeysApi origo = OrigoMobileKeysApi.getInstance();
        System.out.println("initialised before: " + origo.isInitialized());

        origo.initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("Example 1.0").build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).build());

        MobileKeysApi api = MobileKeysApi.getInstance();
        System.out.println("initialised after: " + origo.isInitialized() + " (MobileKeysApi: " + api.isInitialized() + ")");
        System.out.println("BLE supported: " + BleSupportHelper.supportsBle(app)
                + ", enabled: " + BleSupportHelper.isBleEnabled(app)
                + ", permission: " + BleSupportHelper.hasBlePermission(app));
        System.out.println("mobile keys: " + orNotYet(api.getMobileKeys()));
        System.out.println("reader connection controller: " + orNotYet(api.getReaderConnectionController()));
    }

    private static Object orNotYet(Object part) {
        return part != null ? part : "not joined to the start yet";
    }
}
