package app.ble;

/**
 * Base of an applet in the card runtime ({@link CardSession}).
 */
public abstract class BaseEngine {

    /** Processes one command APDU; the response data goes out through {@link CryptoHub#writeData}. */
    public abstract void process(Apdu apdu) throws StatusWordException;

    /** Called when the applet is selected; false refuses the selection. */
    public boolean select() {
        return true;
    }

    public void deselect() {
    }

    /** Returns the object this applet shares with the given client, or null. */
    public ByteSource2 getShareableObject(Aid clientAid, byte parameter) {
        return null;
    }

    /** Registers this applet under the given AID; called from the applet's install method. */
    protected final void register(byte[] aid, short offset, byte length) {
        CryptoHub.bindApplet(this, aid, offset, length);
    }
}
