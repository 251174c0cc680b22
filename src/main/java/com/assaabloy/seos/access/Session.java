package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

/** An authenticated session with a Seos ADF: commands go through secure messaging. */
public interface Session {

    <T> CommandResult<T> execute(Command<T> command);

    /** The applet's answer to the selection. */
    ApduResult selectionResult();

    void close();
}
