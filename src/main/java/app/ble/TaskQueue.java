package app.ble;

public interface TaskQueue {

  public boolean scheduleWithDelay(Runnable runnable, long delay);

  public boolean submit(Runnable runnable);

  public boolean offer(Runnable runnable);

  public boolean offerWithTimeout(Runnable runnable, long timeout);

  public boolean tryExecute(Runnable runnable);

  public boolean cancel(Runnable runnable);

  public boolean remove(Runnable runnable);

  public boolean contains(Runnable runnable);

  public boolean isTerminated();

  public boolean isShutdown();

  public boolean isPaused();
}
