package app.ble;

/**
 * The command APDU handed to an applet: header, Lc and command data in one buffer.
 */
public class Listener {

    private final byte[] buffer;

    public Listener(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
