package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * How the phone connects to a reader as a GATT client.
 */
public interface ConnectionOptions {

    /**
     * When the connection priority is requested: right after {@code connectGatt} (LOW) or once connected (HIGH).
     * Phones that {@link DeviceMatcher} lists get the early request.
     */
    enum ConnectionPriority {
        LOW,
        HIGH;

        public static final ConnectionPriority MATCHED = LOW;
        public static final ConnectionPriority NOT_MATCHED = HIGH;
    }

    default boolean autoConnect() {
        return false;
    }

    default int getConnectionPriority() {
        return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    }

    default int transportFlags() {
        return BluetoothDevice.TRANSPORT_LE;
    }

    default int physicalFlags() {
        return BluetoothDevice.PHY_LE_1M_MASK;
    }

    default boolean shouldNegotiateMtu() {
        return true;
    }

    /** The framed APDU session's timers, in ms: first write, whole session, next command, next fragment. */
    default int getConnectionTimeout() {
        return 2000;
    }

    default int getDisconnectionTimeout() {
        return 5000;
    }

    default int getApduTimeout() {
        return 500;
    }

    default int getApduFragmentTimeout() {
        return 100;
    }

    /** The phone's answer to the reader's end of transmission. */
    default byte[] getEotPayload() {
        return new byte[0];
    }
}
