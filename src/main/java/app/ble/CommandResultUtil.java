package app.ble;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.commands.CommandResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandResultUtil {

    private static final Logger LOG = LoggerFactory.getLogger(CommandResultUtil.class);

    private CommandResultUtil() {
    }

    public static void checkResult(final CommandResult commandResult, final String errorMessage) {
        if (commandResult.status() == CommandResult.Status.FAILED) {
            final String message = errorMessage + StringCodec.decodeShort("", '\u007f', '\u0003') + commandResult.statusWord();
            throw new SecureElementException(message, commandResult.statusWord());
        }
    }
}
