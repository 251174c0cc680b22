package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.selbevia.origo.api.OrigoMobileKeysApi;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import reader.DoorReaderStandIn;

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
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        OrigoMobileKeysApi origo = OrigoMobileKeysApi.getInstance();
        System.out.println("initialised before: " + origo.isInitialized());

        origo.initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("Example 1.0").build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true)
                        .addLockServiceCode(1, new UuidPair(READER_SERVICE, READER_CHARACTERISTIC)).build());

        MobileKeysApi api = MobileKeysApi.getInstance();
        System.out.println("initialised after: " + origo.isInitialized() + " (MobileKeysApi: " + api.isInitialized() + ")");
        System.out.println("BLE supported: " + BleSupportHelper.supportsBle(app)
                + ", enabled: " + BleSupportHelper.isBleEnabled(app)
                + ", permission: " + BleSupportHelper.hasBlePermission(app));
        System.out.println("mobile keys: " + orNotYet(api.getMobileKeys()));
        System.out.println("reader connection controller: " + orNotYet(api.getReaderConnectionController()));

        // Scan for readers: the SDK asks for its scan service, which the OS (here Robolectric) runs;
        // a door reader nearby advertises.
        ReaderConnectionController readers = api.getReaderConnectionController();
        readers.startScanning();
        Robolectric.buildService(BleScanService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleWorkers();
        DoorReaderStandIn door = new DoorReaderStandIn("00:11:22:33:44:55", "Front door", READER_SERVICE, READER_CHARACTERISTIC);
        door.advertise(adapter, -58);
        idleWorkers();
        for (Reader reader : readers.listReaders()) {
            System.out.println("reader seen: " + reader.getName() + " (" + reader.address() + "), rssi " + reader.rssi()
                    + ", movement " + reader.getMovement());
        }
        readers.stopScanning();
        System.out.println("scan service stopped: " + Shadows.shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }

    private static final UUID READER_SERVICE = UUID.fromString("00009800-0000-1000-8000-00177a000001");
    private static final UUID READER_CHARACTERISTIC = UUID.fromString("00009801-0000-1000-8000-00177a000001");

    /** Lets the SDK's worker threads run what they have been given. */
    private static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                Shadows.shadowOf(looper).idle();
            }
        }
    }

    private static Object orNotYet(Object part) {
        return part != null ? part : "not joined to the start yet";
    }
}
