/*
 * Runs Bluetooth LE scans through the adapter's legacy start and stop LE scan calls and forwards
 * only advertisements whose service UUID equals a configured lock service UUID. Each match is
 * posted to the handler, wrapped in a pooled ReaderScanResult, handed to onScanResultReceived and
 * then recycled. A screen on/off receiver ties scanning to the display: it is registered when
 * listening starts and unregistered on stop. Screen-off cancels scheduled scans, and screen-on
 * schedules one with no delay.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JellyBeanScanner extends BaseScanner implements ScreenOnOffReceiver.ScreenOnOffListener {

    private static final Logger LOG = LoggerFactory.getLogger(JellyBeanScanner.class);

    /** Screen event observer. */
    private final ScreenOnOffReceiver screenReceiver;

    private final BluetoothAdapter.LeScanCallback scanCallback;

    public JellyBeanScanner(Context context, TaskQueue bleHandler, ScanSessionListener sessionListener, ScanConfiguration configuration) {
        super(context, bleHandler, sessionListener, configuration);
        this.scanCallback = new LeScanCallbackImpl();
        screenReceiver = new ScreenOnOffReceiver(this, context);
    }

    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    }

    @Override
    public void doStop() {
        screenReceiver.unRegister();
    }

    /**
     * Runs on the scan callback thread, and the timestamp is taken here, so it marks reception
     * rather than when the handler runs. One runnable is posted for each configured pair whose
     * service UUID matches, so two pairs sharing a UUID deliver the result twice.
     */
    private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        UUID serviceId = BeaconParser.findServiceUuid(scanRecord);
        final long timestamp = SystemClock.elapsedRealtime();
        for (UuidPair serviceCodeUuids : configuration.lockServiceCodeUuids().values()) {
            final boolean matches = serviceCodeUuids.getServiceUuid().equals(serviceId);
            if (matches) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ReaderScanResult scanResult = ReaderScanResult.obtain(device.getAddress(), rssi, scanRecord, timestamp);
                            onScanResultReceived(scanResult);
                            // The result goes back to the pool right after the listener call,
                            // which clears its address and data, so the listener must not keep a
                            // reference to it.
                            scanResult.recycle();
                        } catch (SecurityException e) {
                            // ignored
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean stopScan() {
        // Always reports success; a missing adapter or any exception from stopping is ignored.
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null) {
                adapter.stopLeScan(scanCallback);
            }
        } catch (Exception ignored) {}
        return true;
    }

    @Override
    public boolean isReady() {
        // A scan is only started while Bluetooth LE is on, the screen is active and no scan is
        // already running.
        return isBleEnabled() &&
                ScreenStateChecker.isScreenActive(context) &&
                !isScanInProgress();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void prepareStop() {
        screenReceiver.unRegister();
    }

    @Override
    public void startListening() {
        super.startListening();
        // Unregistering first keeps a repeated call from leaving the receiver registered twice.
        screenReceiver.unRegister();
        screenReceiver.register();
    }

    @Override
    public boolean startScan() throws SecurityException {
        try {
            // A null adapter raises an exception that the catch blocks absorb, as they do a
            // permission failure, and both cases report false.
            return getBluetoothAdapter().startLeScan(scanCallback);
        } catch (SecurityException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onScreenOff() {
        cancelScheduled();
    }

    @Override
    public void onScanFailed2() {}

    @Override
    public void onScreenOn() {
        // Immediately attempt scan
        scheduleScan(0L);
    }
}
