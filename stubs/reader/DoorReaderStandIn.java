package reader;

// Stand-in for a door reader seen over Bluetooth LE: the device the phone scans for and connects to. It
// advertises as a reader does (its 128-bit service UUID, its name and manufacturer data for company 0x012E
// with a profile-1 advertisement) and hands that advertisement to the phone's active scans the way the
// Android stack would, each scan only if one of its filters matches. As a GATT server it offers its service
// with one characteristic (the phone writes to it and subscribes to its notifications), accepts or drops the
// phone's connection, sends APDUs as notifications and reads what the phone wrote, through the callbacks the
// stack calls on the phone's GATT client.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class DoorReaderStandIn {

    public final String address;
    public final String name;
    public final UUID serviceUuid;

    public final UUID characteristicUuid;
    private final BluetoothGattCharacteristic characteristic;

    public DoorReaderStandIn(String address, String name, UUID serviceUuid, UUID characteristicUuid) {
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
    }

    /** The phone's latest GATT client connection to this reader, or null. */
    public BluetoothGatt phoneGatt(BluetoothAdapter adapter) {
        List<BluetoothGatt> gatts = Shadows.shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    private BluetoothGattCallback callback(BluetoothGatt gatt) {
        return Shadows.shadowOf(gatt).getGattCallback();
    }

    /** Accepts the phone's connection and offers the reader's service for discovery. */
    public void accept(BluetoothAdapter adapter) {
        BluetoothGatt gatt = phoneGatt(adapter);
        Shadows.shadowOf(gatt).addDiscoverableService(characteristic.getService());
        Shadows.shadowOf(gatt).notifyConnection(address);
    }

    /** The link to the phone is lost with the given GATT status. */
    public void drop(BluetoothAdapter adapter, int status) {
        BluetoothGatt gatt = phoneGatt(adapter);
        callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Sends an APDU to the phone as a notification of the characteristic. */
    @SuppressWarnings("deprecation")
    public void send(BluetoothAdapter adapter, byte[] apdu) {
        BluetoothGatt gatt = phoneGatt(adapter);
        characteristic.setValue(apdu);
        callback(gatt).onCharacteristicChanged(gatt, characteristic);
    }

    /** What the phone last wrote to the reader. */
    public byte[] received(BluetoothAdapter adapter) {
        return Shadows.shadowOf(phoneGatt(adapter)).getLatestWrittenBytes();
    }

    /** The reader's scan record: flags, service UUID, complete name, manufacturer data. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        // company 0x012E (little endian), then version 1 with a 4-byte advertisement: opening types
        // PROXIMITY and MOTION, and the reader's RSSI thresholds
        byte[] manufacturer = {(byte) 0x2E, 0x01, 0x14, (byte) 0x83, -60, -70, -80};
        out.write(manufacturer.length + 1);
        out.write(0xFF);
        out.write(manufacturer, 0, manufacturer.length);
        return out.toByteArray();
    }

    /** One advertisement received at {@code rssi}, handed to each active scan it passes the filters of. */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (matches(scan, result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
