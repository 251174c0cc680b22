/*
 * Resets a BleReaderSession for a new round: it clears the current opening, stamps last activity
 * with the monotonic elapsedRealtime clock, then has the session's BleController schedule
 * advertising at once.
 */
package app.ble;

import android.os.SystemClock;

public final class ScanStartTask implements Runnable {
    public final BleReaderSession session;

    public ScanStartTask(BleReaderSession bleReaderSession) {
        this.session = bleReaderSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BleReaderSession.getLog(this.session);
        BleController bleController = BleReaderSession.getController(this.session);
        BleReaderSession.setCurrentOpening(this.session, null);
        BleReaderSession.setLastActivityTime(this.session, SystemClock.elapsedRealtime());
        bleController.scheduleAdvertisingNow();
    }
}
