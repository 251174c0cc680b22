package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import reader.DoorReader;
import reader.StackGattServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StackGattServer.class)
public class PeripheralOpeningTest {

    private static final String SELECT = "00A404000B" + "A0000004400006010001" + "01" + "00";

    private static final String LONG_ANSWER = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF9000";

    private final List<Object> events = new ArrayList<>();
    private final List<String> vaultLog = new ArrayList<>();
    private Application app;
    private LooperThreadWorker worker;
    private BluetoothGattServer server;

    @Before
    public void phoneAsPeripheral() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StackGattServer.reset();
        scaffoldStart();

        EventReceiver receiver = events::add;
        EventBus bus = EventBus.getInstance(app);
        bus.register(receiver, ReaderConnectionOpenedEvent.class);
        bus.register(receiver, ReaderConnectionClosedEvent.class);
        bus.register(receiver, ReaderConnectionFailedEvent.class);

        worker = (LooperThreadWorker) LooperThreadWorker.start("ble");
        MobileKeys keys = MobileKeysApi.getInstance().getMobileKeys();
        BleReaderSession session = new BleReaderSession(worker, new Authenticator(), new BleSessionFactory(),
                new SeosReaderChannel(keys));
        session.initReader(app);
        session.startScan();
        idle();
        server = StackGattServer.lastOpened();
    }

    @After
    public void stop() {
        worker.cancel(null);
    }

    // LOCAL: stands in for parts E and H until they join the start
    private void scaffoldStart() throws Exception {
        MobileKeysApi api = MobileKeysApi.getInstance();
        Class<?>[] types = {MobileKeys.class, MobileKeysWithSession.class};
        Object keys = Proxy.newProxyInstance(getClass().getClassLoader(), types, (p, m, a) -> {
            switch (m.getName()) {
                case "openReaderSession":
                    vaultLog.add("open");
                    return new ReaderSession() {
                        boolean open = true;
                        public ApduResult process(ApduCommand c) {
                            vaultLog.add(c.toHexString());
                            return new ApduResult(HexUtils.toBytes(c.isSelectAid() ? "9000" : c.getHeader()[1] == (byte) 0xCA ? LONG_ANSWER : "CAFE9000"));
                        }
                        public boolean isSessionOpen() { return open; }
                        public void close() { open = false; vaultLog.add("close"); }
                    };
                case "sessionControl":
                    return new SessionControl() {
                        public boolean accepts(BleDevice d) { return true; }
                        public void disconnect(Device d) { vaultLog.add("disconnect " + d.address()); }
                    };
                default:
                    return null;
            }
        });
        ScanConfiguration config = new ScanConfiguration.Builder().build();
        Object controller = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ReaderConnectionController.class},
                (p, m, a) -> m.getName().equals("getScanConfiguration") ? config : null);
        set(api, "initialized", true);
        set(api, "mobileKeys", keys);
        set(api, "readerConnectionController", controller);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private void idle() {
        shadowOf(worker.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DoorReader connectedReader() {
        DoorReader reader = new DoorReader("00:11:22:33:44:55");
        reader.connect(server, server.getServices().get(0).getUuid());
        idle();
        reader.subscribe();
        idle();
        return reader;
    }

    @Test
    public void readerOpensTheDoorThroughThePhone() {
        AdvertiseData advert = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData();
        UUID service = server.getServices().get(0).getUuid();
        assertEquals(service, advert.getServiceUuids().get(0).getUuid());
        assertEquals("00009800-0000-1000-8000-00177a000002", service.toString());
        assertArrayEquals(new byte[]{18, 1, -39}, advert.getManufacturerSpecificData().get(0x012E));

        DoorReader reader = connectedReader();
        reader.sendApdu(HexUtils.toBytes(SELECT), 40);
        idle();
        assertEquals("6F0D840BA0000004400006010001019000", HexUtils.toHex(reader.answer()));
        reader.sendApdu(HexUtils.toBytes("80CB000000"), 40);
        idle();
        assertEquals("CAFE9000", HexUtils.toHex(reader.answer()));
        reader.sendEot(0);
        idle();

        reader.disconnect();
        idle();

        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof ReaderConnectionOpenedEvent);
        ReaderConnectionClosedEvent closed = (ReaderConnectionClosedEvent) events.get(1);
        assertEquals(OpeningStatus.SUCCESS, closed.getOpeningResult().getStatus());
        assertEquals("00:11:22:33:44:55", closed.getReader().address());
        System.out.println(vaultLog);
    }

    @Test
    public void framesSplitOverSeveralWritesAndNotifications() {
        DoorReader reader = connectedReader();
        reader.sendApdu(HexUtils.toBytes(SELECT), 4);
        idle();
        assertEquals("6F0D840BA0000004400006010001019000", HexUtils.toHex(reader.answer()));
        reader.sendApdu(HexUtils.toBytes("80CA000000"), 2);
        idle();
        List<byte[]> notifications = reader.notifications();
        assertEquals(2, notifications.size());
        assertEquals(0x21, notifications.get(0)[0]);
        assertEquals(0x60, notifications.get(1)[0]);
        assertEquals(LONG_ANSWER, HexUtils.toHex(reader.answer()));
    }

    @Test
    public void silentReaderTimesOutAndIsDisconnected() {
        DoorReader reader = connectedReader();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        idle();
        assertFalse(reader.isConnected());
        assertEquals(2, events.size());
        ReaderConnectionFailedEvent failed = (ReaderConnectionFailedEvent) events.get(1);
        assertEquals(OpeningStatus.TIMED_OUT, failed.getOpeningStatus());
        assertTrue(vaultLog.contains("disconnect 00:11:22:33:44:55"));
    }

    @Test
    public void readerLeavingMidSessionFailsTheOpeningAndTheNextReaderOpens() {
        DoorReader reader = connectedReader();
        reader.sendApdu(HexUtils.toBytes(SELECT), 40);
        idle();
        reader.disconnect();
        idle();
        assertEquals(2, events.size());
        ReaderConnectionFailedEvent failed = (ReaderConnectionFailedEvent) events.get(1);
        assertEquals(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, failed.getOpeningStatus());
        assertTrue(vaultLog.contains("close"));

        DoorReader next = connectedReader();
        next.sendApdu(HexUtils.toBytes(SELECT), 40);
        idle();
        assertEquals("6F0D840BA0000004400006010001019000", HexUtils.toHex(next.answer()));
    }
}
