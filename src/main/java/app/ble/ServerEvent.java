package app.ble;

import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.ble.BleSessionReport;

/**
 * A timed session event: started when a session starts, handed to its listener when the session ends.
 */
public class ServerEvent {

    private final Object listener;
    private long startTime;
    private long lastActivityTime;
    private BleSessionReport report;

    public ServerEvent(Object listener) {
        this.listener = listener;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void dispatch(BleSessionReport report, long lastActivityTime) {
        this.report = report;
        this.lastActivityTime = lastActivityTime;
        dispatch();
    }

    public void dispatch() {
        if (listener instanceof EventReceiver) {
            ((EventReceiver) listener).onEvent(this);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public BleSessionReport getReport() {
        return report;
    }
}
