package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

import java.io.IOException;

/**
 * Opens sessions with the Seos applet on a connection whose applet is selected: it selects the ADF that
 * the parameters name with their keyset's key reference; the session's commands then go to that ADF.
 */
public class SeosConnection {

    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) throws SessionException {
        final ApduResult selection;
        try {
            selection = connection.send(parameters.selection().command(parameters.privacyKeyset().keyReference()));
        } catch (IOException e) {
            throw new SessionException("Selection failed", e);
        }
        if (!selection.isValidStatus()) {
            throw new SessionException("Selection failed: " + selection.status());
        }
        return new Session() {
            @Override
            public <T> CommandResult<T> execute(Command<T> command) {
                final ApduResult result;
                try {
                    result = connection.send(command.apdu());
                } catch (IOException e) {
                    throw new SecureElementConnectionException("Command failed", e);
                }
                if (!result.isValidStatus()) {
                    return new CommandResult<>(CommandResult.Status.FAILED, result.status(), null);
                }
                return new CommandResult<>(CommandResult.Status.SUCCESS, result.status(),
                        result.hasData() ? command.parseResponse(result.data()) : null);
            }

            @Override
            public ApduResult selectionResult() {
                return selection;
            }

            @Override
            public void close() {
            }
        };
    }
}
