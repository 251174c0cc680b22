/*
 * A final class with no members.
 */
package app.ble;

public final class BleConstants {
}
