package app.ble;

public interface ChannelControl2 {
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
