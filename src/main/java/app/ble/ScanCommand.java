/*
 * A single-method interface whose run takes no arguments and returns nothing, so a lambda can
 * implement it.
 */
package app.ble;

public interface ScanCommand {
    void run();
}
