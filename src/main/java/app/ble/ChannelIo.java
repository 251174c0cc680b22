/*
 * Named byte-array channel: exchanges, polls, receives data, reports status, closes.
 */
package app.ble;

public interface ChannelIo {
    String getName();

    byte[] transceive(byte[] requestBytes);

    int getStatus();

    boolean isOpen();

    boolean hasData();

    byte[] receive();

    void close();
}
