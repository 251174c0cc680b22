package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import keystore.AndroidKeyStoreStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowSystemClock;

import reader.DoorReader;
import reader.StackGattServer;

/** The phone as peripheral: readers connect to its GATT server and open through the vault. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StackGattServer.class)
public class PeripheralOpeningTest {

    private static final UUID SERVICE = UUID.fromString("00009800-0000-1000-8000-00177a000002");
    private static final UUID CHARACTERISTIC = UUID.fromString("00009900-0000-1000-8000-00177a000002");
    private static final String SELECT = "00A404000B" + "A0000004400006010001" + "01" + "00";
    private static final String FCI = "6F0D840BA0000004400006010001019000";
    private static final String DATA = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";

    private final List<Object> events = new ArrayList<>();
    private Application app;
    private LooperThreadWorker worker;
    private BluetoothGattServer server;

    @Before
    public void phoneAsPeripheral() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        StackGattServer.reset();
        Field initialized = MobileKeysApi.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(MobileKeysApi.getInstance(), false);
        JobOwner.stop(app);
        MobileKeysApi.getInstance().initialize(app,
                new ApiConfiguration.Builder().setApplicationId("TEST").setApplicationDescription("1.0").build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).setBluetoothMode(BluetoothMode.PERIPHERAL)
                        .addLockServiceCode(2, new UuidPair(SERVICE, CHARACTERISTIC)).build());

        EventReceiver receiver = events::add;
        EventBus bus = EventBus.getInstance(app);
        bus.register(receiver, ReaderConnectionOpenedEvent.class);
        bus.register(receiver, ReaderConnectionClosedEvent.class);
        bus.register(receiver, ReaderConnectionFailedEvent.class);

        MobileKeysApi.getInstance().getReaderConnectionController().startScanning();
        Intent intent = shadowOf(app).getNextStartedService();
        BleScanService service = Robolectric.buildService(BleScanService.class, intent).create().startCommand(0, 1).get();
        Field config = JobOwner.class.getDeclaredField("config");
        config.setAccessible(true);
        worker = (LooperThreadWorker) config.get(service);
        idle();
        idle();
        server = StackGattServer.lastOpened();
    }

    @After
    public void stop() {
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        worker.shutdown(null);
    }

    private void idle() {
        shadowOf(worker.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DoorReader connectedReader(String address) {
        DoorReader reader = new DoorReader(address);
        reader.connect(server, SERVICE);
        idle();
        reader.subscribe();
        idle();
        return reader;
    }

    private String exchange(DoorReader reader, String apdu, int chunkSize) {
        reader.sendApdu(HexUtils.toBytes(apdu), chunkSize);
        idle();
        return HexUtils.toHex(reader.answer());
    }

    @Test
    public void readerOpensTheDoorThroughThePhone() {
        AdvertiseData advert = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData();
        assertEquals(SERVICE, advert.getServiceUuids().get(0).getUuid());
        assertEquals(SERVICE, server.getServices().get(0).getUuid());
        assertArrayEquals(new byte[]{18, 1, -39}, advert.getManufacturerSpecificData().get(0x012E));

        DoorReader reader = connectedReader("00:11:22:33:44:55");
        assertEquals(FCI, exchange(reader, SELECT, 40));
        assertEquals("9000", exchange(reader, "80DA803004CAFEBABE", 40));
        assertEquals("CAFEBABE9000", exchange(reader, "00CA803000", 40));
        reader.sendEot(0);
        idle();
        reader.disconnect();
        idle();

        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof ReaderConnectionOpenedEvent);
        ReaderConnectionClosedEvent closed = (ReaderConnectionClosedEvent) events.get(1);
        assertEquals(OpeningStatus.SUCCESS, closed.getOpeningResult().getStatus());
        assertEquals("00:11:22:33:44:55", closed.getReader().address());
    }

    @Test
    public void framesSplitOverSeveralWritesAndNotifications() {
        DoorReader reader = connectedReader("00:11:22:33:44:55");
        assertEquals(FCI, exchange(reader, SELECT, 4));
        assertEquals("9000", exchange(reader, "80DA803020" + DATA, 7));
        reader.sendApdu(HexUtils.toBytes("00CA803000"), 2);
        idle();
        List<byte[]> notifications = reader.notifications();
        assertEquals(2, notifications.size());
        assertEquals(0x21, notifications.get(0)[0]);
        assertEquals(0x60, notifications.get(1)[0]);
        assertEquals(DATA + "9000", HexUtils.toHex(reader.answer()));
    }

    @Test
    public void silentReaderTimesOutAndTheVaultServesTheNextReader() {
        DoorReader reader = connectedReader("00:11:22:33:44:55");
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        idle();
        assertFalse(reader.isConnected());
        assertEquals(2, events.size());
        assertEquals(OpeningStatus.TIMED_OUT, ((ReaderConnectionFailedEvent) events.get(1)).getOpeningStatus());

        assertEquals(FCI, exchange(connectedReader("66:77:88:99:AA:BB"), SELECT, 40));
    }

    @Test
    public void readerLeavingMidSessionFailsTheOpeningAndTheNextReaderOpens() {
        DoorReader reader = connectedReader("00:11:22:33:44:55");
        assertEquals(FCI, exchange(reader, SELECT, 40));
        reader.disconnect();
        idle();
        assertEquals(2, events.size());
        ReaderConnectionFailedEvent failed = (ReaderConnectionFailedEvent) events.get(1);
        assertEquals(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, failed.getOpeningStatus());

        DoorReader next = connectedReader("66:77:88:99:AA:BB");
        assertEquals(FCI, exchange(next, SELECT, 40));
        next.sendEot(0);
        idle();
        assertTrue(events.get(3) instanceof ReaderConnectionClosedEvent);
    }

    @Test
    public void aSecondReaderIsRefusedWhileTheFirstOpensAndAnUnknownAppletIsNotFound() {
        DoorReader first = connectedReader("00:11:22:33:44:55");
        DoorReader second = new DoorReader("66:77:88:99:AA:BB");
        second.connect(server, SERVICE);
        idle();
        assertFalse(second.isConnected());

        assertEquals("6A82", exchange(first, "00A4040005A000000001", 40));
        assertEquals(FCI, exchange(first, SELECT, 40));
        first.sendEot(1);
        idle();
        assertEquals(2, events.size());
        assertEquals(OpeningStatus.READER_FAILURE, ((ReaderConnectionFailedEvent) events.get(1)).getOpeningStatus());
    }

    @Test
    public void advertisingRestartsOnItsTimerAndWaitsForBluetooth() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        shadowOf(adapter).setEnabled(false);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        idle();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        shadowOf(adapter).setEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        idle();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
    }

    private BleReaderSession readerSession() {
        return new BleReaderSession(worker, new BleServerFactory(), new BleSessionFactory(),
                new SeosReaderChannel(MobileKeysApi.getInstance().getMobileKeys()));
    }

    @Test
    public void anAdvertiserMadeWithBluetoothOffAdvertisesOnceItIsOn() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        BleAdvertiser advertiser = new BleAdvertiser(app, worker, new SessionProfile(List.of(2)), readerSession());
        shadowOf(adapter).setEnabled(true);
        advertiser.scheduleScan();
        idle();
        assertEquals(2, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void aServiceTheStackRefusesDoesNotHoldUpTheServersStart() throws Exception {
        StackGattServer.refuseServices();
        BleServerBase gattServer = new BleServerFactory().createServer(worker, app, readerSession(), new SessionProfile(List.of(2)));
        Thread start = new Thread(gattServer::start);
        start.setDaemon(true);
        start.start();
        start.join(5000);
        assertFalse(start.isAlive());
    }
}
