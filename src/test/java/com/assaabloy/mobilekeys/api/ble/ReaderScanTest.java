package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import android.provider.Settings;

import app.ble.EventBus;
import app.ble.JobOwner;
import app.ble.LooperThreadWorker;
import app.ble.ReaderConnectionClosedEvent;
import app.ble.ReaderConnectionFailedEvent;
import app.ble.ReaderConnectionOpenedEvent;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import keystore.AndroidKeyStoreStandIn;
import reader.DoorReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderScanTest {

    static final UUID SERVICE = UUID.fromString("00009800-0000-1000-8000-00177a000001");
    static final UUID CHARACTERISTIC = UUID.fromString("00009801-0000-1000-8000-00177a000001");

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private final DoorReaderStandIn door = new DoorReaderStandIn("00:11:22:33:44:55", "Door 1", SERVICE, CHARACTERISTIC);

    @Before
    public void phoneWithSdk() throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Field initialized = MobileKeysApi.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(MobileKeysApi.getInstance(), false);
        MobileKeysApi.getInstance().initialize(app,
                new ApiConfiguration.Builder().setApplicationId("TEST").setApplicationDescription("1.0").build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true)
                        .addLockServiceCode(1, new UuidPair(SERVICE, CHARACTERISTIC)).build());
        JobOwner.stop(app);
    }

    static ReaderConnectionController controller() {
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }

    private final List<ServiceController<BleScanService>> services = new ArrayList<>();

    /** The OS's part: runs the service the SDK asked for. */
    private ServiceController<BleScanService> runStartedService(Application app) {
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    @After
    public void endServices() {
        for (ServiceController<BleScanService> service : services) {
            if (!Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
        }
    }

    static Looper worker(BleScanService service) throws Exception {
        Field config = JobOwner.class.getDeclaredField("config");
        config.setAccessible(true);
        return ((LooperThreadWorker) config.get(service)).getHandler().getLooper();
    }

    @Test
    public void scannedReadersAreListedWithTheirSignalAndExpire() throws Exception {
        controller().startScanning();
        ServiceController<BleScanService> service = runStartedService(app);
        Looper worker = worker(service.get());
        Shadows.shadowOf(worker).idle();

        door.advertise(adapter, -55);
        Shadows.shadowOf(worker).idle();

        List<Reader> readers = controller().listReaders();
        assertEquals(1, readers.size());
        Reader reader = readers.get(0);
        assertEquals(door.address, reader.address());
        assertEquals("Door 1", reader.getName());
        assertTrue(reader.rssi() < 0);
        assertEquals(1, controller().countReaders());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        Shadows.shadowOf(worker).idle();
        assertEquals(0, controller().countReaders());
    }

    @Test
    public void onlyReadersOfTheConfiguredServiceAreListedStrongestFirst() throws Exception {
        controller().startScanning();
        Looper worker = worker(runStartedService(app).get());
        Shadows.shadowOf(worker).idle();

        new DoorReaderStandIn("00:11:22:33:44:77", "Far door", SERVICE, CHARACTERISTIC).advertise(adapter, -85);
        door.advertise(adapter, -50);
        new DoorReaderStandIn("00:11:22:33:44:88", "Other lock", UUID.randomUUID(), CHARACTERISTIC).advertise(adapter, -40);
        // a result that comes without a scan record names no service
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:99"), null, -45, 0));
        Shadows.shadowOf(worker).idle();

        List<Reader> readers = controller().listReaders();
        assertEquals(2, readers.size());
        assertEquals("Door 1", readers.get(0).getName());
        assertEquals("Far door", readers.get(1).getName());
    }

    private int activeScans() {
        return adapter.getBluetoothLeScanner() == null ? 0
                : Shadows.shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void foregroundScanServiceShowsItsNotificationAndIsRestartedByItsAlarm() throws Exception {
        Notification notification = new Notification.Builder(app, "scan").setContentTitle("Looking for doors").build();
        controller().startForegroundScanning(notification);
        ServiceController<BleScanService> service = runStartedService(app);
        Shadows.shadowOf(worker(service.get())).idle();
        assertSame(notification, Shadows.shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, activeScans());

        // Scanning without a notification leaves the foreground.
        controller().startScanning();
        service.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(service.get()).isForegroundStopped());

        // The user swipes the app away: the service sets its alarm; then the system ends the service.
        service.get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        Looper oldWorker = worker(service.get());
        service.destroy();
        oldWorker.getThread().join(5000);
        assertEquals(0, activeScans());

        // The alarm goes off a minute later: the service runs and scans again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        alarm.operation.send();
        ServiceController<BleScanService> restarted = runStartedService(app);
        Shadows.shadowOf(worker(restarted.get())).idle();
        assertEquals(1, activeScans());

        controller().stopScanning();
        assertEquals(BleScanService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withBluetoothOffTheScanStartsOnceItIsTurnedOn() throws Exception {
        Shadows.shadowOf(adapter).setEnabled(false);
        controller().startScanning();
        ServiceController<BleScanService> service = runStartedService(app);
        Looper worker = worker(service.get());
        Shadows.shadowOf(worker).idle();
        assertEquals(0, activeScans());

        Shadows.shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Shadows.shadowOf(worker).idle();
        assertEquals(1, activeScans());
    }

    @Test
    public void withoutPermissionTheServiceStopsItselfAndScansOnceGranted() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller().startScanning();
        ServiceController<BleScanService> refused = runStartedService(app);
        assertTrue(Shadows.shadowOf(refused.get()).isStoppedBySelf());
        assertEquals(0, activeScans());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller().startScanning();
        ServiceController<BleScanService> service = runStartedService(app);
        Shadows.shadowOf(worker(service.get())).idle();
        assertFalse(Shadows.shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, activeScans());
    }

    /** Scans, then opens the reader seen; returns the worker and collects the opening's events. */
    private Looper openTheReaderSeen(List<Object> events) throws Exception {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        for (Class<?> type : new Class<?>[]{ReaderConnectionOpenedEvent.class, ReaderConnectionClosedEvent.class,
                ReaderConnectionFailedEvent.class}) {
            EventBus.getInstance(app).register(events::add, type);
        }
        controller().startScanning();
        Looper worker = worker(runStartedService(app).get());
        Shadows.shadowOf(worker).idle();
        door.advertise(adapter, -50);
        Shadows.shadowOf(worker).idle();
        controller().openReader(controller().listReaders().get(0), OpeningType.PROXIMITY);
        Shadows.shadowOf(worker).idle();
        return worker;
    }

    private void idle(Looper worker) {
        Shadows.shadowOf(worker).idle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reader accepts the phone's connection, selects the vault's applet and ends the exchange. */
    private void exchangeWithTheVault(Looper worker) {
        door.accept(adapter);
        idle(worker);
        door.send(adapter, HexUtils.toBytes("00" + "00A404000B" + "A0000004400006010001" + "01" + "00"));
        idle(worker);
        assertEquals("00" + "6F0D840BA0000004400006010001019000", HexUtils.toHex(door.received(adapter)));
        door.send(adapter, new byte[]{(byte) 0x80, 0x00});
        idle(worker);
    }

    @Test
    public void openingAReaderExchangesFramedApdusWithTheVaultAndReportsTheResult() throws Exception {
        List<Object> events = new ArrayList<>();
        exchangeWithTheVault(openTheReaderSeen(events));

        assertEquals(2, events.size());
        assertEquals(OpeningType.PROXIMITY, ((ReaderConnectionOpenedEvent) events.get(0)).getOpeningType());
        ReaderConnectionClosedEvent closed = (ReaderConnectionClosedEvent) events.get(1);
        assertEquals(OpeningStatus.SUCCESS, closed.getOpeningResult().getStatus());
        assertEquals(door.address, closed.getReader().address());
    }

    @Test
    public void aTimedOutOpeningLetsTheReaderGoAndTheNextOpeningOpensIt() throws Exception {
        List<Object> events = new ArrayList<>();
        Looper worker = openTheReaderSeen(events);
        door.accept(adapter);
        idle(worker);
        BluetoothGatt silent = door.phoneGatt(adapter);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle(worker);
        assertEquals(OpeningStatus.TIMED_OUT, ((ReaderConnectionFailedEvent) events.get(1)).getOpeningStatus());
        assertTrue(Shadows.shadowOf(silent).isClosed());
        assertFalse(Shadows.shadowOf(silent).isConnected());

        controller().openReader(controller().listReaders().get(0), OpeningType.PROXIMITY);
        idle(worker);
        exchangeWithTheVault(worker);
        assertEquals(4, events.size());
        assertEquals(OpeningStatus.SUCCESS, ((ReaderConnectionClosedEvent) events.get(3)).getOpeningResult().getStatus());
    }

    @Test
    public void aReaderThatKeepsDroppingTheLinkFailsTheOpeningAfterTheRetries() throws Exception {
        List<Object> events = new ArrayList<>();
        Looper worker = openTheReaderSeen(events);
        for (int attempt = 1; attempt <= 3; attempt++) {
            door.drop(adapter, 8);
            idle(worker);
        }
        assertEquals(3, Shadows.shadowOf(adapter.getRemoteDevice(door.address)).getBluetoothGatts().size());
        assertEquals(2, events.size());
        assertEquals(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED,
                ((ReaderConnectionFailedEvent) events.get(1)).getOpeningStatus());
    }
}
