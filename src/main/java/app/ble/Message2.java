package app.ble;

/**
 * The answer to a reader's end of transmission: the reader's prefix byte, then the phone's EOT payload.
 */
public class Message2 {

    private final byte prefix;
    private byte[] data;

    public Message2(byte[] received) {
        this.prefix = received.length > 0 ? received[0] : 0;
    }

    public byte[] getData() {
        return data;
    }

    public byte getPrefix() {
        return prefix;
    }

    public void setEotPayload(byte[] eotPayload) {
        this.data = eotPayload;
    }
}
