/*
 * Holds a global static debug switch that starts off; enable turns it on.
 */
package app.ble;

public class DebugFlags {

  public static boolean enabled = false;

  private DebugFlags() {
  }

  public static void enable() {
    enabled = true;
  }
}
