package reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for a door reader (a device) that opens through a phone acting as peripheral: it connects to the
 * phone's GATT server, enables notifications on its characteristic and writes framed APDUs, the way the
 * Android stack delivers these to the server callback. Frame flag byte: the type in the top three bits
 * (single 0x00, first 0x20, middle 0x40, last 0x60, end of transmission 0x80), frames still to come in the
 * low five bits. Answers come back as notifications; {@link #answer()} joins the frames of one answer.
 */
public class DoorReader {

    public static final int SINGLE = 0x00;
    public static final int FIRST = 0x20;
    public static final int MIDDLE = 0x40;
    public static final int LAST = 0x60;
    public static final int EOT = 0x80;

    private final BluetoothDevice device;
    private final List<byte[]> notifications = new ArrayList<>();
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic characteristic;
    private boolean connected;
    private int requestId;

    public DoorReader(String address) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public BluetoothDevice device() {
        return device;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    private BluetoothGattServerCallback callback() {
        return shadowOf(server).getGattServerCallback();
    }

    /** Connects to the GATT server and picks the characteristic of the service with this UUID. */
    public void connect(BluetoothGattServer server, java.util.UUID serviceUuid) {
        this.server = server;
        BluetoothGattService service = server.getService(serviceUuid);
        this.characteristic = service.getCharacteristics().get(0);
        StackGattServer.attach(this);
        synchronized (this) {
            connected = true;
        }
        callback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Writes ENABLE_NOTIFICATION_VALUE to the characteristic's configuration descriptor. */
    public void subscribe() {
        BluetoothGattDescriptor cccd = characteristic.getDescriptors().get(0);
        callback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Writes one frame, as a write without response. */
    public void write(byte[] frame) {
        callback().onCharacteristicWriteRequest(device, ++requestId, characteristic, false, false, 0, frame);
    }

    /** Frames the APDU in chunks of at most chunkSize bytes and writes each frame. */
    public void sendApdu(byte[] apdu, int chunkSize) {
        int count = (apdu.length + chunkSize - 1) / chunkSize;
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(apdu, i * chunkSize, Math.min(apdu.length, (i + 1) * chunkSize));
            int remaining = count - 1 - i;
            int type = count == 1 ? SINGLE : i == 0 ? FIRST : remaining == 0 ? LAST : MIDDLE;
            write(frame(type | (type == LAST ? 0 : remaining), chunk));
        }
    }

    /** Ends the transmission: status 0 means the door opened. */
    public void sendEot(int status) {
        write(new byte[]{(byte) EOT, (byte) status});
    }

    /** Leaves, as when the reader goes out of range. */
    public void disconnect() {
        synchronized (this) {
            connected = false;
        }
        callback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    synchronized void onNotification(byte[] value) {
        notifications.add(value);
    }

    synchronized void onLinkLost() {
        connected = false;
    }

    public synchronized List<byte[]> notifications() {
        return new ArrayList<>(notifications);
    }

    /** The payloads of the notifications received so far, joined, and clears them. */
    public synchronized byte[] answer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : notifications) {
            out.write(value, 1, value.length - 1);
        }
        notifications.clear();
        return out.toByteArray();
    }

    private static byte[] frame(int flag, byte[] payload) {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) flag;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }
}
