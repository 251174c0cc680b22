/*
 * Gives milliseconds from the JVM's monotonic nanosecond timer, usable only for elapsed intervals.
 */
package app.ble;

public final class Clock {

    public static final long currentMillis() {
        return System.nanoTime()/1000000;
    }

}
