/*
 * Extends Device with smoothed signal strength and a movement estimate. update stores the latest
 * session config and its name, then passes the scan's RSSI and timestamp to addSample, which feeds
 * the filter and reclassifies movement from the filtered value. Equality and hashing use the
 * address alone.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

public class TrackedDevice extends Device {

    /**
     * Filtered RSSI change from the reference that counts as movement.
     */
    private static final int MOVEMENT_THRESHOLD = 15;

    private final RssiTracker rssiFilter;

    private boolean scanned = false;
    private Movement movement = Movement.STATIC;
    /**
     * Reference level for movement; moves only when a change crosses the threshold.
     */
    private int lastRssi = Integer.MIN_VALUE;
    public SessionConfig sessionConfig;

    public TrackedDevice(String address, String devName, SessionConfig sessionConfig) {
        this(address, devName, sessionConfig, new AmnesiacArmaSignalFilter(0.6, 2000L));
    }

    public TrackedDevice(String address, String devName, SessionConfig sessionConfig, SignalFilter signalFilter) {
        super(address, devName);
        this.sessionConfig = sessionConfig;
        this.rssiFilter = new RssiTracker(signalFilter);
    }

    /**
     * Example: reference -70 and filtered -50 give diff 20, so TOWARDS and reference -50; a next
     * value of -60 gives -10, so STATIC and the reference stays -50, letting slow drift add up
     * until it passes 15.
     */
    private void updateMovement(int rssi) {
        int diff = rssi - lastRssi;

        if (diff > MOVEMENT_THRESHOLD) {
            movement = Movement.TOWARDS;
            lastRssi = rssi;
        } else if (diff < -MOVEMENT_THRESHOLD) {
            movement = Movement.AWAY;
            lastRssi = rssi;
        } else {
            movement = Movement.STATIC;
        }
    }

    public RssiTracker getRssiFilter() {
        return rssiFilter;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public void markScanned() {
        scanned = true;
    }

    public Movement getMovement() {
        return movement;
    }

    public void update(ReaderScanResult scanResult, SessionConfig sessionConfig, RssiSensitivity rssiSensitivity) {
        var rssi = scanResult.getRssi();
        var timestamp = scanResult.getTimestamp();

        this.sessionConfig = sessionConfig;
        setName(sessionConfig.getName());
        addSample(rssi, timestamp, rssiSensitivity);
    }

    public void addSample(int rssi, long timeStamp, RssiSensitivity sensitivity) {
        // Non-negative readings are dropped, leaving filter and movement unchanged.
        if (rssi < 0) {
            rssiFilter.addSample(rssi, timeStamp, sensitivity);
            updateMovement(rssiFilter.getFilteredRssi());
        }
    }

    public boolean isScanned() {
        return scanned;
    }

    /**
     * Matches hashCode by comparing addresses only, so name and session config don't affect
     * equality.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TrackedDevice)) return false;
        var that = (TrackedDevice) object;
        return super.address().equals(that.address());
    }

    @Override
    public int hashCode() {
        return address().hashCode();
    }
}
