package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

/** A plain command and how to read its response data. */
public interface Command<T> {

    ApduCommand apdu();

    T parseResponse(byte[] responseData);
}
