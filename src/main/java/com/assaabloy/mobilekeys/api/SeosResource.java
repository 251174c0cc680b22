package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A reader's side of a Seos session: the commands come in through it and the responses go back.
 */
public interface SeosResource {

    void open() throws SeosResourceException;

    /** The next command from the reader, or null once the reader has ended the session. */
    ApduCommand read() throws SeosResourceException;

    void write(ApduResult apduResult) throws SeosResourceException;

    void close() throws SeosResourceException;
}
