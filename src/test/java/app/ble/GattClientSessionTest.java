package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import reader.DoorReaderStandIn;

/** The GATT client session with a reader, driven by the reader's side of the link. */
@RunWith(RobolectricTestRunner.class)
public class GattClientSessionTest {

    static final UUID SERVICE = UUID.fromString("00009800-0000-1000-8000-00177a000001");
    static final UUID CHARACTERISTIC = UUID.fromString("00009801-0000-1000-8000-00177a000001");

    private final Application app = RuntimeEnvironment.getApplication();
    private final DoorReaderStandIn door = new DoorReaderStandIn("00:11:22:33:44:66", "Door 2", SERVICE, CHARACTERISTIC);
    private final TrackedDevice device = new TrackedDevice(door.address, door.name, null);
    private final Listener listener = new Listener();
    private final Exchange exchange = new Exchange();
    private BluetoothAdapter adapter;
    private BaseGattSession session;

    /** Records the session's events. */
    static class Listener implements SessionListener {
        final List<SessionState> states = new ArrayList<>();
        TrackedDevice ended;
        TrackedDevice closed;

        @Override
        public void onSessionEnded(TrackedDevice device, SessionState sessionState) {
            ended = device;
        }

        @Override
        public boolean shouldRetry(TrackedDevice device, int attempt) {
            return true;
        }

        @Override
        public void onSessionClosed(TrackedDevice device, SessionState sessionState) {
            closed = device;
        }

        @Override
        public void onStateChanged(SessionState sessionState) {
            states.add(sessionState);
        }
    }

    /** Plays the session handler (the BLE framing and the vault): answers each command with 90 00. */
    static class Exchange implements SessionHandler {
        final List<byte[]> received = new ArrayList<>();
        byte[] pending;
        int mtu;
        int closed;

        @Override public boolean connect(Device device) { return true; }
        @Override public void onDataReceived(byte[] data) { received.add(data); pending = new byte[]{(byte) 0x90, 0x00}; }
        @Override public void stopTimers() { }
        @Override public boolean hasPendingOutput() { return pending != null; }
        @Override public boolean isChannelOpen() { return true; }
        @Override public byte[] readNextFragment() { byte[] out = pending; pending = null; return out; }
        @Override public void onMtuChanged(int mtu) { this.mtu = mtu; }
        @Override public void close() { closed++; }
    }

    @Before
    public void gattClient() {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        session = BleScanController.GattSessionFactory.INSTANCE.connect(app,
                new MainHandlerTaskQueue(new Handler(Looper.getMainLooper())),
                Collections.singletonMap(1, new UuidPair(SERVICE, CHARACTERISTIC)), listener,
                new ConnectionOptions() { }, ConnectionOptions.ConnectionPriority.NOT_MATCHED);
    }

    private void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsSubscribesAndAnswersTheReadersCommands() {
        assertTrue(session.connect(device, exchange));
        door.accept(adapter);
        idle();
        assertEquals(SessionState.SUBSCRIBING, listener.states.get(listener.states.size() - 1));
        assertEquals(BaseGattSession.MAX_MTU, exchange.mtu);

        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        door.send(adapter, select);
        idle();
        assertArrayEquals(select, exchange.received.get(0));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, door.received(adapter));
        assertEquals(SessionState.RECEIVE, listener.states.get(listener.states.size() - 1));

        door.drop(adapter, 0);
        idle();
        assertSame(device, listener.ended);
        assertFalse(session.isActive());
        assertEquals(1, exchange.closed);
    }

    @Test
    public void aReaderThatDropsTheConnectionIsTriedThreeTimesThenReportedClosed() {
        assertTrue(session.connect(device, exchange));
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(attempt, Shadows.shadowOf(adapter.getRemoteDevice(door.address)).getBluetoothGatts().size());
            door.drop(adapter, 8);
            idle();
        }
        assertSame(device, listener.closed);
        assertNull(listener.ended);
        assertEquals(2, exchange.closed);
    }
}
