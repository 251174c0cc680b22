package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.ble.ApduBatch;
import app.ble.EventBus;
import app.ble.ConfigBase;
import app.ble.DeviceCapabilities;
import app.ble.DeviceIds;
import app.ble.MixpanelTrackerTest;
import app.ble.ReaderConnectionClosedEvent;
import app.ble.ReaderConnectionOpenedEvent;
import app.ble.MobileKeysImpl;
import app.ble.OtpReader;
import app.ble.SeosEnvironment;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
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
import com.selbevia.origo.api.location.OrigoLocationProvider;
import com.selbevia.origo.statistics.EventManager;
import com.selbevia.origo.statistics.EventManagerMixpanelImpl;
import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.endpoint.SetupSuccessTimedEvent;
import com.selbevia.origo.statistics.mobilekey.KeyIssueEvent;
import com.selbevia.origo.utils.OrigoMobileKeyUtil;
import com.mixpanel.android.mpmetrics.MPConfig;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.util.UUID;
import networkreader.NetworkReaderStandIn;

import keyserver.KeyServerStandIn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Hex;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import reader.StackGattServer;
import playservices.PlayServicesStandIn;

/**
 * The host app, once: it initialises the SDK through its start and prints what the SDK gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StackGattServer.class, PlayServicesStandIn.Client.class, PlayServicesStandIn.FusedLocation.class})
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: BLE hardware, Bluetooth on, and the user has granted the app its Bluetooth permissions.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        OrigoMobileKeysApi origo = OrigoMobileKeysApi.getInstance();
        System.out.println("initialised before: " + origo.isInitialized());

        // The key server the app names: the stand-in on 127.0.0.1 (its invitation codes name environment 4).
        KeyServerStandIn server = new KeyServerStandIn();
        // Statistics: the app names the statistics server (the stand-in again) in its manifest and may use
        // the internet; Mixpanel queues its events in its SQLite store (offline here: nothing is posted).
        server.setAllowedEvents("{\"events\":[\"COUNT\",\"DEFAULT\"]}");
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(DeviceIds.SERVER_URL, server.url());
        MixpanelTrackerTest.allowInternet(app);
        MPConfig.getInstance(app).setOfflineMode(() -> true);
        origo.initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("Example 1.0")
                        .setEnvironment(new SeosEnvironment(server.url(), server.url(), "Key server stand-in")).build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).setBluetoothMode(BluetoothMode.PERIPHERAL)
                        .addLockServiceCode(1, new UuidPair(READER_SERVICE, READER_CHARACTERISTIC)).build());

        MobileKeysApi api = MobileKeysApi.getInstance();
        System.out.println("initialised after: " + origo.isInitialized() + " (MobileKeysApi: " + api.isInitialized() + ")");
        System.out.println("BLE supported: " + BleSupportHelper.supportsBle(app)
                + ", enabled: " + BleSupportHelper.isBleEnabled(app)
                + ", permission: " + BleSupportHelper.hasBlePermission(app));
        System.out.println("mobile keys: " + orNotYet(api.getMobileKeys()));

        // The key vault. The phone's Android keystore and its ANDROID_ID; a key server script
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

        // The network reader: a door reader on the network (stand-in on 127.0.0.1). The app listens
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
        // Sync with the key server. Its first command asks to poll again, its second one
        // personalizes the endpoint (Seos id 4711), issues a second key and leaves a readback request.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Example Telecom");
        System.out.println("environment of invitation code 6QXR-TT2K: " + SeosEnvironment.fromInvitationCode("6QXR-TT2K").displayName());
        server.queuePoll("c1", 100);
        server.queueScript("c2", "ISSUE", java.util.Arrays.asList(
                put(0xFF01, new ASN1Integer(1), new ASN1Integer(4711), new ASN1Integer(4)),                  // Seos version
                put(0xFF02, new ASN1Integer(7), new ASN1Integer(9), new DERUTF8String("32768"), new DERUTF8String("1.0"),
                        new DERUTF8String("1.0"), new DERUTF8String("1.0"), new DERUTF8String("snmp")),      // endpoint parameters
                "80DA0601" + "0C" + "2B0601040181E43801010204",                                               // a second key's ADF
                put(0xFF03, new DERSequence(new ASN1Encodable[] {new DERUTF8String("EXAMPLE"),
                        new DERUTF8String("2B0601040181E43801010204"), new DERUTF8String(server.url() + "/readback")})))); // readback request
        Done setup = new Done("endpoint setup");
        api.getMobileKeys().endpointSetup(setup, "4QXR-TT2K");
        setup.await();
        System.out.println("keys after setup: " + api.getMobileKeys().listMobileKeys() + ", server saw " + server.requests());

        server.queueScript("c3", "UPDATE", java.util.Arrays.asList("80DA800F020C2D"));
        Done update = new Done("endpoint update");
        api.getMobileKeys().endpointUpdate(update);
        update.await();
        System.out.println("properties on the server: " + server.properties());

        // The app's own statistics: its event manager sends its events with the endpoint's info as super properties.
        EventManager statistics = new EventManagerMixpanelImpl(app, "Example", "1.0", "example", "1.0");
        statistics.reloadProperties();
        statistics.initializeTimedEvent(StatisticsEvent.EventType.PERSONALIZATION);
        statistics.sendEvent(new SetupSuccessTimedEvent("4QXR-TT2K"));
        statistics.sendEvent(new KeyIssueEvent());
        Thread.sleep(500);
        for (JSONObject row : MixpanelTrackerTest.queued(app, "events")) {
            if (row.getString("event").startsWith("$") || row.getString("event").equals("Integration")) {
                continue; // Mixpanel's own events
            }
            JSONObject properties = row.getJSONObject("properties");
            System.out.println("statistics event queued: " + row.getString("event") + (properties.has("userId")
                    ? " (SDK), user " + properties.get("userId") : ", used memory " + properties.opt("Used memory MB")
                    + ", duration " + properties.opt("$duration")));
        }

        // Readback once the network comes back: the server reads the Seos version object back.
        server.queueReadback(java.util.Arrays.asList("80CAFF0100"));
        network(app, false);
        api.getMobileKeys().scheduleReadback();
        network(app, true);
        for (int i = 0; i < 50 && server.readbackRequests().size() < 2; i++) {
            Thread.sleep(100);
        }
        System.out.println("readback on the server: " + server.readbackRequests());

        server.setStatistics("{\"verified\":{\"SEAMLESS\":true,\"PROXIMITY\":true},\"rssiSensitivity\":\"HIGH\"}");
        DeviceEligibility eligibility = DeviceCapabilities.fromServer(app, new ConfigBase(), server.url() + "/statistics/");
        System.out.println("eligibility: BLE openings " + eligibility.verifiedBleOpeningTypes()
                + ", RSSI sensitivity " + eligibility.recommendedRssiSensitivity());
        server.stop();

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

        // The app opens the reader seen: the phone connects to it as a GATT client; the reader sends SELECT of the
        // Seos AID, then GET DATA (framed), and the vault answers. The app hears of the opening on the SDK's event bus.
        EventReceiver events = event -> System.out.println("event: " + describe(event));
        EventBus.getInstance(app).register(events, ReaderConnectionOpenedEvent.class);
        EventBus.getInstance(app).register(events, ReaderConnectionClosedEvent.class);
        readers.openReader(readers.listReaders().get(0), OpeningType.PROXIMITY);
        idleWorkers();
        door.accept(adapter);
        idleWorkers();
        for (String apdu : new String[]{"00A404000B" + "A0000004400006010001" + "01" + "00", "00CA802000"}) {
            door.send(adapter, HexUtils.toBytes("00" + apdu));
            idleWorkers();
            System.out.println("reader sent " + apdu + ", phone answered " + HexUtils.toHex(door.received(adapter)).substring(2));
        }
        door.send(adapter, new byte[]{(byte) 0x80, 0x00}); // the reader's end of transmission: opened
        idleWorkers();
        door.drop(adapter, 0);
        idleWorkers();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The phone as peripheral (BluetoothMode.PERIPHERAL): it advertises, and a reader connects to its GATT
        // server and opens through the vault, reported on the event bus as well.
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

        // The phone's last known location through Play services (stand-in app), once the user has granted it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6050);
        fix.setLongitude(13.0038);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        new OrigoLocationProvider(app).getLocationChanges().subscribe(location ->
                System.out.println("location: " + location.getLatitude() + ", " + location.getLongitude()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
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

    /** A stand-in applet PUT DATA of a DER sequence, as the key server's scripts write the endpoint's objects. */
    private static String put(int tag, ASN1Encodable... values) throws java.io.IOException {
        byte[] data = new DERSequence(values).getEncoded();
        return String.format("80DA%04X%02X", tag, data.length) + Hex.toHexString(data);
    }

    private static void network(Application app, boolean connected) {
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's callback: prints the progress and the result of a transaction with the key server. */
    static class Done implements MobileKeysProgressCallback {
        private final String name;
        private final CountDownLatch done = new CountDownLatch(1);

        Done(String name) {
            this.name = name;
        }

        @Override
        public void handleMobileKeysTransactionProgress(ProgressEvent event) {
            System.out.println(name + ": " + event.getProgressType());
        }

        @Override
        public void handleMobileKeysTransactionCompleted() {
            System.out.println(name + ": completed");
            done.countDown();
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
            System.out.println(name + ": failed, " + exception);
            done.countDown();
        }

        void await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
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
