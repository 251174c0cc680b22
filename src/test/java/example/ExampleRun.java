package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.net.Uri;
import android.provider.Settings;

import app.ble.ApduBatch;
import app.ble.EventBus;
import app.ble.ReaderConnectionClosedEvent;
import app.ble.ReaderConnectionOpenedEvent;
import app.ble.MobileKeysImpl;
import app.ble.OtpReader;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.selbevia.origo.OrigoDeviceEnforcement;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.utils.OrigoMobileKeyUtil;

import java.util.List;

import java.util.UUID;
import networkreader.NetworkReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import reader.DoorReader;
import reader.DoorReaderStandIn;
import reader.StackGattServer;

/**
 * The host app's part, once: it initialises the SDK through its start and prints what the SDK's parts give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StackGattServer.class)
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
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).setBluetoothMode(BluetoothMode.PERIPHERAL)
                        .addLockServiceCode(1, new UuidPair(READER_SERVICE, READER_CHARACTERISTIC)).build());

        MobileKeysApi api = MobileKeysApi.getInstance();
        System.out.println("initialised after: " + origo.isInitialized() + " (MobileKeysApi: " + api.isInitialized() + ")");
        System.out.println("BLE supported: " + BleSupportHelper.supportsBle(app)
                + ", enabled: " + BleSupportHelper.isBleEnabled(app)
                + ", permission: " + BleSupportHelper.hasBlePermission(app));
        System.out.println("mobile keys: " + orNotYet(api.getMobileKeys()));

        // The key vault (part E). The phone's Android keystore and its ANDROID_ID; a key server script
        // issues one key into the software secure element (stand-in Seos applet).
        keystore.AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MobileKeysImpl keys = (MobileKeysImpl) api.getMobileKeys();
        System.out.println("keys before: " + keys.listMobileKeys());
        ApduBatch script = new ApduBatch();
        script.add(ApduCommand.parseHexString("80DA0600" + "0C" + "2B0601040181E43801010203")); // the key's ADF (OID)
        script.add(ApduCommand.parseHexString("80DA800F" + "02" + "0A1B"));                      // credential serial number
        script.add(ApduCommand.parseHexString("80DA8010" + "01" + "01"));                        // device enforcement policy
        script.add(ApduCommand.parseHexString("80DA8020" + "06" + "313233343536"));              // OTP value
        script.add(ApduCommand.parseHexString("80DA8021" + "02" + "0102"));                      // OTP counter
        System.out.println("server script: " + keys.getSecureElementManager().runOfflineScript(script).getResponseApdus());
        List<MobileKey> listed = keys.listMobileKeys();
        System.out.println("keys: " + listed + ", credential serial number hashes: "
                + new OrigoMobileKeyUtil().getCredentialSerialNumberHashes());
        OrigoDeviceEnforcement enforcement = new OrigoDeviceEnforcement();
        enforcement.setDeviceEnforcement(listed);
        System.out.println("device enforcement: " + enforcement.isDeviceEnforcementEnabled());
        try {
            OtpReader otp = keys.otpReader(listed.get(0));
            System.out.println("OTP: " + otp.readOtpValue() + ", counter " + otp.readOtpCounter());
        } catch (SessionException e) {
            System.out.println("OTP: " + e);
        }
        System.out.println("vault at rest: " + app.getSharedPreferences("soft-se", Context.MODE_PRIVATE).getAll().keySet()
                + ", keys after a restart: " + new MobileKeysImpl(app, null).listMobileKeys());

        // The network reader (part I): a door reader on the network (stand-in on 127.0.0.1). The app listens
        // for the connection's events, then opens the reader by its URI; the key vault answers the reader.
        EventBus.getInstance(app).register(event -> System.out.println("event: " + event), NetworkConnectionEvent.class);
        try (NetworkReaderStandIn reader = new NetworkReaderStandIn(
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes())) {
            System.out.println("network reader " + reader.uri() + " opened: "
                    + api.getNetworkReaderController().openNetworkReaderSynchronous(Uri.parse(reader.uri())));
            for (byte[] response : reader.awaitResponses(5000)) {
                System.out.println("the reader got: " + HexUtils.toHex(response));
            }
        } catch (Exception e) {
            System.out.println("network reader: " + e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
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

        // The phone as peripheral (BluetoothMode.PERIPHERAL): it advertises, and a reader connects to its GATT
        // server and opens through the vault. The app hears of the opening on the SDK's event bus.
        EventReceiver events = event -> System.out.println("event: " + describe(event));
        EventBus.getInstance(app).register(events, ReaderConnectionOpenedEvent.class);
        EventBus.getInstance(app).register(events, ReaderConnectionClosedEvent.class);
        AdvertiseData advert = Shadows.shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        System.out.println("advertising: " + advert.getServiceUuids() + ", manufacturer data 0x012E "
                + HexUtils.toHex(advert.getManufacturerSpecificData().get(0x012E)));
        DoorReader entrance = new DoorReader("66:77:88:99:AA:BB");
        entrance.connect(StackGattServer.lastOpened(), READER_SERVICE);
        idleWorkers();
        entrance.subscribe();
        idleWorkers();
        for (String apdu : new String[]{"00A404000B" + "A0000004400006010001" + "01" + "00", "00CA802000"}) {
            entrance.sendApdu(HexUtils.toBytes(apdu), 12);
            idleWorkers();
            System.out.println("reader sent " + apdu + ", phone answered " + HexUtils.toHex(entrance.answer()));
        }
        entrance.sendEot(0);
        idleWorkers();
        entrance.disconnect();
        idleWorkers();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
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

    private static String describe(Object event) {
        if (event instanceof ReaderConnectionClosedEvent) {
            ReaderConnectionClosedEvent closed = (ReaderConnectionClosedEvent) event;
            return "closed " + closed.getReader().address() + ", " + closed.getOpeningResult().getStatus();
        }
        ReaderConnectionOpenedEvent opened = (ReaderConnectionOpenedEvent) event;
        return "opened " + opened.getReader().address() + ", " + opened.getOpeningType();
    }

    private static Object orNotYet(Object part) {
        return part != null ? part : "not joined to the start yet";
    }
}
