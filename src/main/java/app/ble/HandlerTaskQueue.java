/*
 * Wraps an Android Handler as a task queue with a one-way shutdown flag. Each scheduling method
 * checks the flag, calls the handler, and most turn exceptions into a false return. The public
 * handler field must be set before use. submit, moveToFront and reschedule first remove pending
 * posts of the task before queuing it again. After shutdown they all return false.
 */
package app.ble;

import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HandlerTaskQueue implements TaskQueue {

    private static final Logger LOG = LoggerFactory.getLogger(LooperThreadWorker.class);

    public Handler handler;

    private boolean finished = false;

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean offer(Runnable task) {
        boolean success = false;
        try {
            if (!finished) {
                // On the queue thread the task runs at once, inline, instead of waiting behind
                // pending work. From any other thread it is posted ahead of everything already
                // queued.
                if (isOnQueueThread()) {
                    task.run();
                } else {
                    handler.postAtFrontOfQueue(task);
                }
                success = true;
            }
        } catch (Exception e) {
            // A null handler makes isOnQueueThread throw. That exception, like any failure on
            // another thread, is swallowed, and offer returns false.
            if (handler != null && isOnQueueThread()) {
                throw e; // a task run inline fails as it would when posted
            }
        }
        return success;
    }

    @Override
    public boolean isShutdown() {
        return finished;
    }

    public void onShutdown() {
        // Override me
    }

    @Override
    public boolean isTerminated() {
        return finished;
    }

    @Override
    public boolean removeCallbacks(Runnable task) {
        boolean accepted = false;
        try {
            if (!finished) {
                handler.removeCallbacks(task);
                accepted = true;
            }
        } catch (Exception e) {
            // Ignored
        }
        return accepted;
    }

    @Override
    public boolean submit(Runnable task) {
        // &= still runs offer when the removal failed, but the result is true only if both steps
        // succeeded. moveToFront behaves the same.
        boolean success = removeCallbacks(task);
        success &= offer(task);
        return success;
    }

    @Override
    public boolean moveToFront(Runnable task) {
        boolean success = removeCallbacks(task);
        success &= offer(task);
        return success;
    }

    @Override
    public boolean reschedule(Runnable task, long delay) {
        boolean success = removeCallbacks(task);
        success &= scheduleWithDelay(task, delay);
        return success;
    }

    @Override
    public boolean scheduleWithDelay(Runnable task, long delay) {
        boolean scheduled = false;
        try {
            if (!finished) {
                handler.postDelayed(task, delay);
                scheduled = true;
            }
        } catch (Exception e) {
            // Ignored
        }
        return scheduled;
    }

    @Override
    public boolean isOnQueueThread() {
        // Needs a non-null handler. It compares the caller with the thread of the handler's
        // looper.
        return Thread.currentThread().equals(handler.getLooper().getThread());
    }

    @Override
    public boolean post(Runnable task) {
        boolean posted = false;
        try {
            if (!finished) {
                handler.post(task);
                posted = true;
            }
        } catch (Exception e) {
            // Ignored
        }
        return posted;
    }

    @Override
    public boolean shutdown(Runnable lastTask) {
        boolean shutDown = false;
        try {
            // The flag is set before the queue is cleared, so a second shutdown returns false and
            // later offers and posts are refused.
            if (!this.finished) {
                this.finished = true;
                // A null token removes every pending callback and message on this handler, so
                // queued work is dropped before lastTask is posted.
                handler.removeCallbacksAndMessages(null);
                if (lastTask != null) {
                    handler.post(lastTask);
                }
                onShutdown();
                shutDown = true;
            }
        } catch (Exception e) {
            // Ignored
        }
        return shutDown;
    }

}
