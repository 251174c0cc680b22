package app.ble;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A task queue running on its own looper thread.
public class LooperThreadWorker extends HandlerTaskQueue {

  @SuppressWarnings("unused")
  private static final Logger LOG = LoggerFactory.getLogger(LooperThreadWorker.class);

  private final Thread thread;
  private final Semaphore startedSignal;

  public class LooperThread extends Thread {
    @Override
    public void run() {
      Looper.prepare();
      handler = new Handler();
      startedSignal.release();
      Looper.loop();
    }
  }

  private class QuitTask implements Runnable {
    @Override
    public void run() {
      try {
        handler.getLooper().quit();
      } catch (Exception ignore) {
      }
    }
  }

  public LooperThreadWorker(String name) {
    thread = new LooperThread();
    thread.setName(name);
    startedSignal = new Semaphore(0);
  }

  // Starts the thread reflectively and waits until its handler exists.
  private TaskQueue startAndWait() {
    try {
      Method startMethod = Thread.class.getMethod(StringCodec.decodeShort("EE1AB", '\u0017', '\u0001'));
      try {
        startMethod.invoke(thread);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      while (handler == null) {
        startedSignal.tryAcquire();
      }
      return this;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static final TaskQueue start(String name) {
    return new LooperThreadWorker(name).startAndWait();
  }

  // Quits the looper from its own thread.
  @Override
  public void onShutdown() {
    handler.post(new QuitTask());
  }

  // Shuts the queue down and quits the looper.
  public void stop() {
    shutdown(null);
  }

  public boolean isAlive() {
    return thread.isAlive();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
