package app.ble;

/**
 * Installs, selects and runs the applets of the card runtime.
 */
public interface CardRuntime {

    /**
     * Installs an applet under the given AID.
     */
    Aid update(Aid aid, CommandSender sender) throws StatusException;

    /**
     * Selects the applet of the given AID.
     */
    ByteSource2 finish(Aid aid) throws StatusException;

    /**
     * Returns the applet of the given AID.
     */
    BaseEngine wrap(Aid aid);

    /**
     * Processes a command APDU.
     */
    ByteSource2 unwrap(SessionParams input) throws StatusException;

    void reset();

    void setStatus(byte replyCode);

    Aid encryptBlock(Aid aid, CommandSender sender, byte[] buffer, short offset, byte length)
            throws StatusException;

    ByteSource2 parse(SessionParams input);

    void close();

    Aid createMessage(byte[] buffer, short offset, byte length);
}
