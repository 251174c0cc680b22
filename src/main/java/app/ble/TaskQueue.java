/*
 * Contract for a queue of Runnable tasks. It covers posting, delayed or rescheduled runs, removal,
 * moving a task to the front, and shutdown with an optional last task. Each operation reports its
 * outcome as a boolean.
 */
package app.ble;

public interface TaskQueue {

  public boolean scheduleWithDelay(Runnable runnable, long delay);

  public boolean submit(Runnable runnable);

  public boolean offer(Runnable runnable);

  public boolean reschedule(Runnable runnable, long delay);

  public boolean removeCallbacks(Runnable runnable);

  public boolean shutdown(Runnable lastTask);

  public boolean post(Runnable runnable);

  public boolean moveToFront(Runnable runnable);

  public boolean isTerminated();

  public boolean isShutdown();

  public boolean isOnQueueThread();
}
