package app.ble;

import android.os.SystemClock;

/**
 * The timers of one reader session, run on the session's task queue. Each one that runs out tells the
 * listener why and how long the session lasted.
 */
public class TimeoutController {

    public interface Listener<T> {
        void handleDisconnect(T reason, long timestamp);
    }

    private TaskQueue queue;
    private Listener<TimeoutReason> listener;
    private int connectionTimeout;
    private int sessionTimeout;
    private int apduTimeout;
    private int fragmentTimeout;
    private long startTime;

    private final Runnable connectionTimer = new Timer(TimeoutReason.CONNECTION);
    private final Runnable sessionTimer = new Timer(TimeoutReason.SESSION);
    private final Runnable apduTimer = new Timer(TimeoutReason.APDU);
    private final Runnable fragmentTimer = new Timer(TimeoutReason.FRAGMENT);

    private final class Timer implements Runnable {
        private final TimeoutReason reason;

        Timer(TimeoutReason reason) {
            this.reason = reason;
        }

        @Override
        public void run() {
            Listener<TimeoutReason> current = listener;
            if (current != null) {
                current.handleDisconnect(reason, SystemClock.elapsedRealtime() - startTime);
            }
        }
    }

    public void startSession(TaskQueue queue, Listener<TimeoutReason> listener, int connectionTimeout,
                             int sessionTimeout, int apduTimeout, int fragmentTimeout) {
        this.queue = queue;
        this.listener = listener;
        this.connectionTimeout = connectionTimeout;
        this.sessionTimeout = sessionTimeout;
        this.apduTimeout = apduTimeout;
        this.fragmentTimeout = fragmentTimeout;
    }

    /** The reader must write within the connection timeout, and finish within the session timeout. */
    public void startTimer() {
        startTime = SystemClock.elapsedRealtime();
        queue.reschedule(connectionTimer, connectionTimeout);
        queue.reschedule(sessionTimer, sessionTimeout);
    }

    /** Data came from the reader. */
    public void resetResponseTimer() {
        cancel(connectionTimer);
        cancel(apduTimer);
    }

    /** A message is incomplete: its next fragment must come within the fragment timeout. */
    public void startResponseTimer() {
        queue.reschedule(fragmentTimer, fragmentTimeout);
    }

    public void cancelResponseTimer() {
        cancel(fragmentTimer);
    }

    /** An answer goes out: the reader's next command must come within the APDU timeout. */
    public void restartTimeout() {
        queue.reschedule(apduTimer, apduTimeout);
    }

    public void stopAll() {
        cancel(connectionTimer);
        cancel(apduTimer);
        cancel(fragmentTimer);
    }

    public void stopSession() {
        stopAll();
        cancel(sessionTimer);
    }

    public void release() {
        stopSession();
        listener = null;
    }

    private void cancel(Runnable timer) {
        if (queue != null) {
            queue.removeCallbacks(timer);
        }
    }
}
