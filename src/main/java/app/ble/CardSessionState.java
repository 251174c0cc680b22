/*
 * Declares the calls a card session state exposes, with no behaviour of its own.
 */
package app.ble;

public interface CardSessionState {
    void initialize();

    void resetChannel();

    void finish();

    SecretBuffers getStateResult();

    byte getFlags();

    void close();

    CardSession getInfo();

    byte getCode();

    void setCode(byte code);
}
