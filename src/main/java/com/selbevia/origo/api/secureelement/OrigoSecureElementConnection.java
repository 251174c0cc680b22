package com.selbevia.origo.api.secureelement;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Connection to a secure element.
 */
public interface OrigoSecureElementConnection {

    void open();

    void close();

    void registerListener(OrigoSecureElementListener listener);

    void unRegisterListener(OrigoSecureElementListener listener);

    boolean isConnectionOpen();

    String getName();

    ApduResult send(ApduCommand command) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    ApduResult select(byte[] aid, boolean firstOnly) throws IOException, ApiException;

    public static enum UninstallResult {
        OK, FAILED, NOT_SUPPORTED, ASYNCHRONOUS;

        private UninstallResult() {
        }
    }

    UninstallResult uninstall(OrigoAsynchronousUninstallParameters parameters) throws ApiException;
}
