/*
 * Keeps a sync version and the last server sync time.
 */
package app.ble;

import java.util.Date;

public class SyncState {

    private int syncVersion;
    private Date lastServerSync;

    public void setSyncVersion(int syncVersion) {
        this.syncVersion = syncVersion;
    }

    public int getSyncVersion() {
        return syncVersion;
    }

    /**
     * -1 means no time, leaving any earlier date in place.
     */
    public void setLastServerSync(long lastServerSync) {
        if (lastServerSync != -1) {
            this.lastServerSync = new Date(lastServerSync);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored date.
     */
    public Date getLastServerSyncDate() {
        return lastServerSync != null ? (Date) lastServerSync.clone() : null;
    }
}
