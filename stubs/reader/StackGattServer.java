package reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the phone's Bluetooth stack under the GATT server (Robolectric's shadow does not answer):
 * it reports each added service as added (or, after {@link #refuseServices()}, refuses it), hands each
 * notification to the DoorReader connected from that address and reports it sent, and drops the link when
 * the server cancels a connection. Use with {@code @Config(shadows = StackGattServer.class)}.
 */
@Implements(BluetoothGattServer.class)
public class StackGattServer extends ShadowBluetoothGattServer {

    private static BluetoothGattServer lastOpened;
    private static boolean refusing;
    private static final Map<String, DoorReader> readers = new HashMap<>();

    @RealObject
    private BluetoothGattServer realServer;

    /** The GATT server the phone opened last. */
    public static synchronized BluetoothGattServer lastOpened() {
        return lastOpened;
    }

    static synchronized void attach(DoorReader reader) {
        readers.put(reader.device().getAddress(), reader);
    }

    private static synchronized DoorReader readerAt(String address) {
        return readers.get(address);
    }

    public static synchronized void reset() {
        lastOpened = null;
        readers.clear();
        refusing = false;
    }

    /** The stack refuses the services added from now on: addService returns false and reports nothing. */
    public static synchronized void refuseServices() {
        refusing = true;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        synchronized (StackGattServer.class) {
            if (refusing) {
                return false;
            }
        }
        boolean added = super.addService(service);
        synchronized (StackGattServer.class) {
            lastOpened = realServer;
        }
        getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        return added;
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                              boolean confirm, byte[] value) {
        DoorReader reader = readerAt(device.getAddress());
        if (reader == null || !reader.isConnected()) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        reader.onNotification(value.clone());
        getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected void cancelConnection(BluetoothDevice device) {
        super.cancelConnection(device);
        DoorReader reader = readerAt(device.getAddress());
        if (reader != null && reader.isConnected()) {
            reader.onLinkLost();
            getGattServerCallback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
