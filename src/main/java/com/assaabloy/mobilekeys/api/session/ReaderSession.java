package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

public interface ReaderSession {

    ApduResult process(ApduCommand command);

    boolean isSessionOpen();

    void close();
}
