/*
 * Holds one reader's scan data as fixed values: rssi and rawRssi, the last scan timestamp,
 * movement and scan history. The Reader overrides return these values unchanged, and the reader
 * id, name and SessionConfig go to the Reader superclass.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ScannedReader extends Reader {
    private final int rawRssiValue;
    private final int rssiValue;
    private final long lastScanTime;
    private final Movement movement;
    private final Collection<Long> scanHistoryList;

    /**
     * Parameter order puts rssiValue before rawRssiValue, so callers passing positional ints must
     * keep that order.
     */
    public ScannedReader(int rssiValue, int rawRssiValue, long lastScanTime, String readerId, String name, SessionConfig sessionConfig, Movement movement, Collection<Long> collection) {
        super(readerId, name, sessionConfig);
        this.rssiValue = rssiValue;
        this.rawRssiValue = rawRssiValue;
        this.lastScanTime = lastScanTime;
        this.movement = movement;
        // The history is copied before wrapping, so later changes to the caller's collection do
        // not show and scanHistory cannot be modified; a null collection makes the ArrayList
        // constructor throw NullPointerException.
        this.scanHistoryList = Collections.unmodifiableCollection(new ArrayList<>(collection));
    }

    @Override // com.assaabloy.mobilekeys.api.ble.Reader
    public Movement getMovement() {
        return this.movement;
    }

    @Override // com.assaabloy.mobilekeys.api.ble.Reader
    public long lastScanTimeStamp() {
        return this.lastScanTime;
    }

    @Override // com.assaabloy.mobilekeys.api.ble.Reader
    public int rawRssi() {
        return this.rawRssiValue;
    }

    @Override // com.assaabloy.mobilekeys.api.ble.Reader
    public int rssi() {
        return this.rssiValue;
    }

    @Override // com.assaabloy.mobilekeys.api.ble.Reader
    public Collection<Long> scanHistory() {
        return this.scanHistoryList;
    }
}
