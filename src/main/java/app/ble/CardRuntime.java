package app.ble;

/**
 * Installs, selects and runs the applets of the card runtime.
 */
public interface CardRuntime {

    /**
     * Installs an applet under the given AID.
     */
    Aid install(Aid aid, CommandSender sender) throws StatusException;

    /**
     * Selects the applet of the given AID.
     */
    ByteSource2 select(Aid aid) throws StatusException;

    /**
     * Returns the applet of the given AID.
     */
    BaseEngine getApplet(Aid aid);

    /**
     * Processes a command APDU.
     */
    ByteSource2 process(SessionParams input) throws StatusException;

    void reset();

    void setStatus(byte replyCode);

    Aid install(Aid aid, CommandSender sender, byte[] buffer, short offset, byte length)
            throws StatusException;

    ByteSource2 selectApplet(SessionParams input);

    void close();

    Aid findAidMatching(byte[] buffer, short offset, byte length);
}
