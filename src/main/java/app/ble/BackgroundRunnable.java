/*
 * Runs work on whichever thread calls run() and then delivers the completion on the main thread.
 * run() calls runInBackground() synchronously, then posts a message carrying this task to one
 * shared main-looper handler. That handler's handleMessage calls onComplete(). If
 * runInBackground() throws, no completion is posted.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BackgroundRunnable implements Runnable {

    private static final MainThreadHandler HANDLER = new MainThreadHandler();

    public abstract void runInBackground();

    public abstract void onComplete();

    @Override
    public final void run() {
        runInBackground();
        // The message is queued even when run() is called on the main thread, so onComplete runs
        // later and not inline.
        HANDLER.sendMessage(HANDLER.obtainMessage(MainThreadHandler.MSG_COMPLETE, this));
    }

    private static class MainThreadHandler extends Handler {

        private static final int MSG_COMPLETE = 0;

        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof BackgroundRunnable) {
                BackgroundRunnable task = (BackgroundRunnable) msg.obj;
                if (msg.what == MSG_COMPLETE) {
                    task.onComplete();
                }
            }
        }

    }
}
