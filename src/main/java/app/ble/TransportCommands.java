package app.ble;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

/**
 * Commands of the {@link ApduTransport}.
 */
public final class TransportCommands {

    /** Memory banks the applet may use. */
    private static final short BANK_COUNT = 8;

    private TransportCommands() {
    }

    /**
     * Install parameters of the Seos applet: AID length and AID, one byte of control information,
     * then the applet data, the number of memory banks as a short.
     */
    public static byte[] getConnectCommand() {
        byte[] aid = SeosConstants.getSeosAppletAid();
        return new FluentOutputStream()
                .write((byte) aid.length).write(aid)
                .write((byte) 1).write((byte) 0)
                .write((byte) 2).write((byte) (BANK_COUNT >> 8)).write((byte) BANK_COUNT)
                .toByteArray();
    }
}
