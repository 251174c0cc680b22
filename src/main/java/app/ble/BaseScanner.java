/*
 * Runs a repeating BLE scan loop on a TaskQueue. ScanLoopRunnable calls startScan when the
 * subclass reports isReady, and on success reports onScanStarted; otherwise it reschedules itself.
 * StopRunnable calls stopScan, clears scanInProgress and reports onScanComplete. Bluetooth state
 * events from the receiver cancel pending attempts or schedule a new one, and startListening must
 * be called for those events to arrive. Subclasses supply readiness, start, stop and prepare
 * hooks.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseScanner implements BluetoothStateChangeReceiver.BluetoothStateChangedListener, ScannerControl {
    private static final Logger LOG = LoggerFactory.getLogger(BaseScanner.class);
    public static final long RETRY_DELAY_MS = 1000;
    private final ScanSessionListener callback;
    public final Context context;
    public final TaskQueue handler;
    /**
     * Set from startScan's result by ScanLoopRunnable and cleared by StopRunnable; the static
     * accessors below also read and write it.
     */
    private boolean scanInProgress = false;
    public final Runnable scanRunnable;
    public final ScanConfiguration configuration;
    public final Runnable stopRunnable;
    private final BluetoothStateChangeReceiver stateReceiver;

    public final class ScanLoopRunnable implements Runnable {
        private ScanLoopRunnable() {
        }

        @Override // java.lang.Runnable
        public final void run() {
            // When not ready, the flag keeps its previous value, so a scan that is already running
            // still counts as started.
            if (BaseScanner.this.isReady()) {
                getLogger();
                BaseScanner.this.scanInProgress = BaseScanner.this.startScan();
            }
            // A running scan ends the loop here with no reschedule; only failed or skipped
            // attempts retry.
            if (BaseScanner.this.scanInProgress) {
                BaseScanner.this.callback.onScanStarted();
                return;
            }
            // For example, without permission the next attempt comes after 10000 ms; with
            // permission it comes after 1000 ms.
            boolean hasBlePermission = BleSupportHelper.hasBlePermission(BaseScanner.this.context);
            getLogger();
            // Without BLE permission, retry less often
            if (!hasBlePermission) {
                BaseScanner.this.scheduleScan(10000L);
            } else {
                BaseScanner.this.scheduleScan(1000L);
            }
        }
    }

    public final class StopRunnable implements Runnable {
        private StopRunnable() {
        }

        @Override // java.lang.Runnable
        public final void run() {
            // A failing stopScan is caught so that the flag reset and onScanComplete still happen.
            try {
                BaseScanner.this.stopScan();
            } catch (Exception e) {
                getLogger();
            }
            BaseScanner.this.scanInProgress = false;
            BaseScanner.this.callback.onScanComplete();
        }
    }

    public BaseScanner(Context context, TaskQueue handler, ScanSessionListener callback, ScanConfiguration configuration) {
        this.context = context;
        this.handler = handler;
        this.configuration = configuration;
        this.callback = callback;
        this.scanRunnable = new ScanLoopRunnable();
        this.stopRunnable = new StopRunnable();
        // The receiver is built here but only registered by startListening.
        this.stateReceiver = new BluetoothStateChangeReceiver(this, context);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // The service name is decoded at runtime by StringCodec; the result is cast to
        // BluetoothManager to reach the adapter.
        return ((BluetoothManager) this.context.getSystemService(StringCodec.decode(".9C4D@AG<", (char) 240, (char) 165, (char) 0))).getAdapter();
    }

    @Override // com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver.BluetoothStateChangedListener
    public void onBluetoothDisabled() {
        // Disabling Bluetooth drops queued scan attempts rather than letting them retry against a
        // dead adapter.
        cancelScheduled();
    }

    @Override // com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver.BluetoothStateChangedListener
    public void onBluetoothEnabled() {
        // Waits one second before the first attempt after Bluetooth comes back.
        scheduleScan(1000L);
    }

    @Override // app.ble.ScannerControl
    public abstract void onStart();

    @Override // app.ble.ScannerControl
    public abstract void doStop();

    /**
     * Order: subclass hook first, then unregister state events, then stopScan directly;
     * scanInProgress and onScanComplete are left untouched because stopRunnable is not used.
     */
    public final void shutdown() {
        prepareShutdown();
        this.stateReceiver.unRegister();
        stopScan();
    }

    public void startScanNow() {
        scheduleScan(0L);
    }

    /**
     * Same sequence as shutdown but with prepareStop; also bypasses stopRunnable, so the flag is
     * not cleared here.
     */
    public final void stop() {
        prepareStop();
        this.stateReceiver.unRegister();
        stopScan();
    }

    public abstract boolean startScan();

    public void onScanResultReceived(ReaderScanResult scanResult) {
        this.callback.onScanResult(scanResult);
    }

    /**
     * Removes pending attempts first so the loop cannot restart, then hands stopRunnable to the
     * queue's moveToFront.
     */
    public void cancelScheduled() {
        this.handler.removeCallbacks(this.scanRunnable);
        this.handler.moveToFront(this.stopRunnable);
    }

    public boolean isBleEnabled() {
        return BleSupportHelper.isBleEnabled(this.context);
    }

    public abstract boolean isReady();

    public boolean isScanInProgress() {
        return this.scanInProgress;
    }

    /**
     * Cancelling before scheduling with zero delay keeps a pending delayed attempt from running
     * alongside the immediate one.
     */
    public void restart() {
        cancelScheduled();
        scheduleScan(0L);
    }

    public void scheduleNextScan() {
        scheduleScan(1000L);
    }

    /**
     * Every retry path (0, 1000 or 10000 ms) posts this same scanRunnable instance, which is what
     * cancelScheduled removes.
     */
    public final void scheduleScan(long delayMillis) {
        this.handler.scheduleWithDelay(this.scanRunnable, delayMillis);
    }

    public void startListening() {
        this.stateReceiver.register();
    }

    public abstract boolean stopScan();

    public abstract void prepareStop();

    /**
     * No-op by default; shutdown calls it before anything else.
     */
    public void prepareShutdown() {
    }

    public static ScanSessionListener getCallback(BaseScanner baseScanner) {
        return baseScanner.callback;
    }

    public static boolean isScanning(BaseScanner baseScanner) {
        return baseScanner.scanInProgress;
    }

    /**
     * Returns the value it stored, so callers can assign and test in one expression.
     */
    public static boolean setScanInProgress(BaseScanner baseScanner, boolean inProgress) {
        baseScanner.scanInProgress = inProgress;
        return inProgress;
    }

    public static Logger getLogger() {
        return LOG;
    }
}
