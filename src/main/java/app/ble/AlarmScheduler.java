package app.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

/**
 * A helper class which can schedule and reschedule alarms for specific services implementations that extend {@link
 * Service}.
 * <pre>
 * Example:
 * <code>new AlarmScheduler(2).schedule(myService);</code>
 * </pre>
 */
public class AlarmScheduler<T extends Service> {
  private static final int ALARM_DELAY_MS = 60 * 1000;

  private int requestCode = 99;

  /**
   * Instantiates a new {@code AlarmScheduler} with the default {@code requestCode} value.
   */
  public AlarmScheduler() {
  }

  /**
   * Instantiates a new {@code AlarmScheduler} with custom {@code requestCode} value.
   */
  public AlarmScheduler(int requestCode) {
    this.requestCode = requestCode;
  }

  private void scheduleAlarm(T service) {
    Intent intent = new Intent(service.getApplicationContext(), service.getClass());
    intent.setPackage(service.getPackageName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    // schedule an alarm some time from now
    AlarmManager alarm = (AlarmManager) service.getSystemService(StringCodec.decode("\u0012\u001c\u0010 \u001a", 'h', '\u00e5', '\u0002'));
    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_DELAY_MS, pIntent);
  }

  /**
   * Schedule a new alarm for the provided {@code service}.
   *
   * @param service trigger this service after some delay.
   */
  public void schedule(T service) {
    scheduleAlarm(service);
  }

  /**
   * Schedules the alarm for the provided service again.
   *
   * @param service trigger this service after some delay.
   */
  public void reschedule(T service) {
    scheduleAlarm(service);
  }
}
