package app.ble;

/**
 * The command APDU handed to an applet: header, Lc and command data in one buffer.
 */
public class Apdu {

    private final byte[] buffer;

    public Apdu(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
