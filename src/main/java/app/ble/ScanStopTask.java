/*
 * When run, stops the LooperThreadWorker it was built with, so a stop can be queued as a task.
 */
package app.ble;

public final class ScanStopTask implements Runnable {
    public final LooperThreadWorker worker;

    public ScanStopTask(LooperThreadWorker looperThreadWorker) {
        this.worker = looperThreadWorker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.worker.stop();
    }
}
