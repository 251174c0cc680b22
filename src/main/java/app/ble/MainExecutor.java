/*
 * Executor that posts every command to the main thread's looper, so it runs later there even when
 * execute is called from the main thread.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainExecutor implements Executor {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        MAIN_HANDLER.post(command);
    }

}
