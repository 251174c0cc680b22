/*
 * Contract for any object that can render itself as raw bytes.
 */
package app.ble;

public interface ByteSource2 {

    byte[] toBytes();
}
