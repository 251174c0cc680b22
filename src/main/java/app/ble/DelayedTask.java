package app.ble;

/**
 * Reports to its listener every {@code delay} ms on a task queue, from {@link #reschedule()} until {@link #cancel()}.
 */
public class DelayedTask<T> implements Runnable {

    private final TaskQueue taskQueue;
    private final AdvertiseListener<T> listener;
    private final long delay;

    public DelayedTask(TaskQueue taskQueue, AdvertiseListener<T> listener, long delay) {
        this.taskQueue = taskQueue;
        this.listener = listener;
        this.delay = delay;
    }

    @Override
    public void run() {
        listener.report(null);
        reschedule();
    }

    public void reschedule() {
        taskQueue.reschedule(this, delay);
    }

    public void cancel() {
        taskQueue.removeCallbacks(this);
    }
}
