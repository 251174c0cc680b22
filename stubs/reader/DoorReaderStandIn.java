package reader;

// Stand-in for a door reader seen over Bluetooth LE: the device the phone scans for and connects to. It
// advertises as a reader does (its 128-bit service UUID, its name and manufacturer data for company 0x012E
// with a profile-1 advertisement) and hands that advertisement to the phone's active scans the way the
// Android stack would, each scan only if one of its filters matches.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class DoorReaderStandIn {

    public final String address;
    public final String name;
    public final UUID serviceUuid;

    public DoorReaderStandIn(String address, String name, UUID serviceUuid) {
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUuid;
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
