package com.assaabloy.mobilekeys.api.session;

public interface ReaderSession {

    boolean isSessionOpen();

    void close();
}
