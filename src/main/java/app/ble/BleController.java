package app.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleController {
    private static final Logger logger = LoggerFactory.getLogger(BleController.class);

    private final TaskQueue scanner;
    private final Context context;
    private boolean scanning = false;
    private final ReaderSettings retryPolicy;
    private final StateListener stateTracker;

    private final Runnable startTask;
    private final Runnable stopTask;

    public BleController(
            TaskQueue scanner,
            Context context,
            ReaderSettings retryPolicy,
            StateListener stateTracker) {

        this.scanner = scanner;
        this.context = context;
        this.retryPolicy = retryPolicy;
        this.stateTracker = stateTracker;

        this.startTask = new StartTask();
        this.stopTask = new StopTask();
    }

    public abstract boolean isBleEnabled();

    public abstract boolean startAdvertising();

    public abstract boolean stopAdvertising();

    public void scheduleScan() {
        scheduleAfter(0);
    }

    public void cancelPending() {
        scanner.removeCallbacks(startTask);
        scanner.moveToFront(stopTask);
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(StringCodec.decodeShort("CLTCQKJNA", '\u001f', '\u0002'));
    }

    public void scheduleAfter(long delayMillis) {
        scanner.reschedule(startTask, delayMillis);
    }

    public void cancelAll() {
        cancelPending();
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public void restart() {
        cancelAll();
        scheduleScanImmediate();
    }

    public Context getContext() {
        return context;
    }

    public void scheduleScanImmediate() {
        scheduleAfter(0);
    }

    private final class StopTask implements Runnable {
        private StopTask() {
        }

        @Override
        public final void run() {
            try {
                stopAdvertising();
            } catch (Exception exception) {
                // ignored; the scanning flag is reset below in any case
            }
            scanning = false;
        }
    }

    public ReaderSettings getRetryPolicy() {
        return retryPolicy;
    }

    public void onScanStopped() {
        stateTracker.onDisconnect2();
    }

    public void onScanFinished() {
        stateTracker.onStart();
    }

    public void notifyScanStarted() {
        stateTracker.onStop();
    }

    public void notifyScanStopped() {
        stateTracker.onConnect();
    }

    public void onScanTimeout() {
        stateTracker.onTimeout();
    }

    public void notifyScanResult() {
        stateTracker.onError();
    }

    private final class StartTask implements Runnable {
        private StartTask() {
        }

        @Override
        public final void run() {
            performScanOrNotify();
        }

        private void performScanOrNotify() {
            if (isBleEnabled()) {
                scanning = startAdvertising();
            } else {
                boolean hasPermission = BleSupportHelper.hasBlePermission(context);
                // Without BLE permission the next attempt is delayed ten times longer
                if (!hasPermission) {
                    scheduleAfter(retryPolicy.getCreatedAt() * 10L);
                } else {
                    scheduleAfter(retryPolicy.getCreatedAt());
                }
            }
        }
    }
}
