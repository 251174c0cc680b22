package com.assaabloy.seos.access;

import app.ble.TlvElement;
import app.ble.SecureMessagingChannel;
import app.ble.TagList;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/** A session whose commands and responses go through the secure channel. */
class SecureMessagingSession implements Session {
    private final SecureElementConnection connection;
    private final SecureMessagingChannel channel;
    private final ApduResult selectionResult;
    private boolean closed;

    SecureMessagingSession(SecureElementConnection connection, SecureMessagingChannel channel, ApduResult selectionResult) {
        this.connection = connection;
        this.channel = channel;
        this.selectionResult = selectionResult;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        if (closed) {
            throw new IllegalStateException("Session closed");
        }
        ApduCommand plain = command.apdu();
        byte[] header = plain.copyWithoutData(true, plain.isChained()).getHeader();
        TagList wrapped = channel.buildCommand(ApduCommand.parse(header), plain.getData(), plain.getLe());
        ApduResult result;
        try {
            result = connection.send(new ApduCommand(header[0], header[1], header[2], header[3], wrapped.toBytes(), (byte) 0));
        } catch (IOException e) {
            throw new SeosException("Failed to send command", e);
        }
        if (!result.hasData()) {
            return new CommandResult<>(CommandResult.Status.FAILED, result.status(), null);
        }
        TagList response = TagList.fromBytes(result.data());
        channel.onStatus(response, result.status());
        TlvElement data = response.findTag(TagList.TagType.CRYPTOGRAM);
        T parsed = data == null ? null : command.parseResponse(channel.decrypt(data.getData()));
        CommandResult.Status status = StatusWord.NO_ERROR.equals(result.status())
                ? CommandResult.Status.SUCCESS : CommandResult.Status.FAILED;
        return new CommandResult<>(status, result.status(), parsed);
    }

    @Override
    public ApduResult selectionResult() {
        return selectionResult;
    }

    @Override
    public void close() {
        closed = true;
    }
}
