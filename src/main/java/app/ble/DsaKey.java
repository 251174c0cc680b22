/*
 * Declares operations on a byte buffer at an offset: writing, updating and sending length-bounded
 * blocks, and reading short values or a status back.
 */
package app.ble;

public interface DsaKey {
    void writeBlock(byte[] buffer, short offset, short length) throws ApduException;

    void updateBlock(byte[] buffer, short offset, short length) throws ApduException;

    short readShort(byte[] buffer, short offset) throws ApduException;

    short readWord(byte[] buffer, short offset) throws ApduException;

    void sendBlock(byte[] buffer, short offset, short length) throws ApduException;

    short readStatus(byte[] buffer, short offset) throws ApduException;
}
