package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Turns Seos APDUs into the card runtime's commands and its responses back into results.
 */
public class ApduCodec {

    public SessionParams encode(ApduCommand command) {
        return new CommandApdu(command.toBytes());
    }

    /** A missing response (no applet under the AID, or it refused the selection) is FILE_NOT_FOUND. */
    public ApduResult decode(ByteSource2 response) {
        if (response == null) {
            return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        return new ApduResult(response.toBytes());
    }
}
