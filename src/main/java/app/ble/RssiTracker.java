/*
 * Tracks the signal strength of one source. It keeps the last raw RSSI and its timestamp, a
 * filtered value shifted by a sensitivity offset, and a bounded queue of up to 50 sample
 * timestamps.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

public final class RssiTracker {
    /**
     * Filtered value reported before any sample arrives.
     */
    private static final int UNKNOWN_RSSI = -127;
    public static final int MAX_HISTORY = 50;

    private final SignalFilter filter;
    private final Queue<Long> timestamps = new ArrayDeque<>(MAX_HISTORY);

    private int filteredRssi;
    private int lastRssi;
    private long lastTimestamp;

    public RssiTracker() {
        this(new AmnesiacArmaSignalFilter(
                0.6,
                2000L
        ));
    }

    public RssiTracker(SignalFilter filter) {
        this.filter = filter;
        filteredRssi = UNKNOWN_RSSI;
    }

    public final long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public final int getLastRssi() {
        return this.lastRssi;
    }

    public final Collection<Long> getTimestamps() {
        // Returns the live queue, so callers see later samples and can change the history.
        return this.timestamps;
    }

    public final void addSample(int rssi, long timestamp, RssiSensitivity rssiSensitvity) {
        this.lastTimestamp = timestamp;

        filteredRssi = (int) filter.filter(rssi);
        // Example: if the filter yields -68 and the sensitivity value is -5, the stored filtered
        // RSSI is -73.
        filteredRssi += rssiSensitvity.value();

        this.lastRssi = rssi;
        timestamps.add(timestamp);

        // Each sample is added first, then the oldest is dropped when the size exceeds 50, so the
        // 51st sample evicts the first.
        if (timestamps.size() > MAX_HISTORY) {
            timestamps.remove();
        }
    }

    public final int getFilteredRssi() {
        return filteredRssi;
    }
}
