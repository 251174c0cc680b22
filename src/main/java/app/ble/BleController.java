package app.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleController {
    private static final Logger logger = LoggerFactory.getLogger(BleController.class);

    private final TaskQueue taskQueue;
    private final Context context;
    private boolean advertising = false;
    private final ReaderSettings retryPolicy;
    private final StateListener stateTracker;

    private final Runnable startTask;
    private final Runnable stopTask;

    public BleController(
            TaskQueue taskQueue,
            Context context,
            ReaderSettings retryPolicy,
            StateListener stateTracker) {

        this.taskQueue = taskQueue;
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
        taskQueue.removeCallbacks(startTask);
        taskQueue.moveToFront(stopTask);
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(StringCodec.decodeShort("CLTCQKJNA", '\u001f', '\u0002'));
    }

    public void scheduleAfter(long delayMillis) {
        taskQueue.reschedule(startTask, delayMillis);
    }

    public void cancelAll() {
        cancelPending();
    }

    public synchronized boolean isAdvertising() {
        return advertising;
    }

    public void restart() {
        cancelAll();
        scheduleAdvertisingNow();
    }

    public Context getContext() {
        return context;
    }

    public void scheduleAdvertisingNow() {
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
                // ignored; the advertising flag is reset below in any case
            }
            advertising = false;
        }
    }

    public ReaderSettings getRetryPolicy() {
        return retryPolicy;
    }

    public void onScanStopped() {
        stateTracker.onDisconnect2();
    }

    public void onRepeatingAdvertisingStarted() {
        stateTracker.onRepeatingAdvertisingStarted();
    }

    public void onTimedAdvertisingStarted() {
        stateTracker.onTimedAdvertisingStarted();
    }

    public void onTimedAdvertisingStopped() {
        stateTracker.onTimedAdvertisingStopped();
    }

    public void onRepeatingAdvertisingStopped() {
        stateTracker.onRepeatingAdvertisingStopped();
    }

    public void onAdvertisingFailed() {
        stateTracker.onAdvertisingFailed();
    }

    private final class StartTask implements Runnable {
        private StartTask() {
        }

        @Override
        public final void run() {
            advertiseOrRetry();
        }

        private void advertiseOrRetry() {
            if (isBleEnabled()) {
                advertising = startAdvertising();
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
