/*
 * Runs when a session times out: it notifies the BleScanController, resets its last-activity stamp
 * to the current elapsedRealtime, then has the scanner's controller schedule the next scan.
 */
package app.ble;

import android.os.SystemClock;

public final class SessionTimeoutTask implements Runnable {
    public final BleScanController controller;

    public SessionTimeoutTask(BleScanController bleScanController) {
        this.controller = bleScanController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BleScanController.onSessionTimeout(this.controller);
        BleScanController.setLastActivityTime(this.controller, SystemClock.elapsedRealtime());
        this.controller.getScanner().getController().scheduleNextScan();
    }
}
