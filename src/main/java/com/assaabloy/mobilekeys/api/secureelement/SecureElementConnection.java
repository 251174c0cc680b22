package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Connection to a secure element.
 */
public interface SecureElementConnection {

    void open();

    void close();

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean isConnectionOpen();

    String getName();

    boolean removeVault();

    boolean requiresSelectAid();

    ApduResult send(ApduCommand command) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    ApduResult select(byte[] aid, boolean extendedSupport) throws IOException;

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    enum UninstallResult {
        OK, FAILED, NOT_SUPPORTED, ASYNCHRONOUS
    }
}
