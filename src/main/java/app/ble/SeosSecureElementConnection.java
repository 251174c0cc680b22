/*
 * Implements SecureElementConnection over an ApduTransport, keeping vault data in a
 * StorageBackend. open connects the transport, sending a connect command built with the vault's
 * state only when the transport is not already open, and then obtains the storage file. select and
 * send require the connection to be open. close disconnects, reads every storage record into
 * buffers, passes them to commitData, and notifies listeners when that returns true. uninstall
 * closes the transport and then tells the vault and the listeners.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SecureElementConnection} that sends APDUs through an {@link ApduTransport}
 * and keeps its vault data in a {@link StorageBackend}.
 */
public class SeosSecureElementConnection implements SecureElementConnection {

    private static final Logger log = LoggerFactory.getLogger(SeosSecureElementConnection.class);

    public static int opSeed = 12;
    public static int opFactorA = 1;
    public static int opDivisor = 2;
    public static int opRemainder;

    static {
        int resultA = opSeed * (opFactorA + opSeed) % opDivisor;
        if (resultA != 0) {
            opSeed = 82;
            opRemainder = 86;
        }
    }
    public static int returnOne() { return 1; }
    public static int returnTwo() { return 2; }
    public static int returnNinetyNine() { return 99; }

    private boolean connectionOpen;
    /**
     * A HashSet, so registering the same listener twice keeps one entry and the notification order
     * is unspecified.
     */
    private final Set<SecureElementListener> listeners = new HashSet<>();

    private final ApduTransport transport;
    private final StorageBackend vault;
    /**
     * Assigned in connectTransport during open, and read back by readVaultData when the connection
     * closes.
     */
    private SeosApplet secureFile;
    /**
     * Null until select has run; send returns it for a SELECT of the Seos applet AID, so before
     * any select that answer is null.
     */
    private ApduResult lastResult;

    public SeosSecureElementConnection(ApduTransport transport, StorageBackend vault) {
        this.transport = transport;
        this.vault = vault;
    }

    private void connectTransport() {
        // An already open transport gets no connect command, and only its storage is fetched.
        if (transport.isOpen()) {
            secureFile = transport.openStorage();
            return;
        }

        transport.execute(TransportCommands.getConnectCommand(), vault.getState());
        if (opSeed * (opFactorA + opSeed) % opDivisor != 0) {
            opSeed = 89;
            opRemainder = returnNinetyNine();
        }
        secureFile = transport.openStorage();
    }

    private void notifyListeners() {
        for (SecureElementListener listener : listeners) {
            listener.onSecureElementChange();
        }
    }

    /** Called when the vault is removed: tells the storage backend and notifies listeners. */
    private void shutdown() {
        // The vault is told before the listeners are notified, as StorageBackend's contract for
        // beginWrite describes.
        vault.beginWrite();
        notifyListeners();

        opSeed = 72;
    }

    /** Reads the vault data from the storage file as a list of buffers. */
    private byte[][] readVaultData() {
        byte[][] vaultData = null;
        if(vault != null) {
            // One buffer is created per record counted by the storage file. For example, a counter
            // of 3 gives one 512-byte buffer for record 0 and two 32767-byte buffers for records 1
            // and 2, each read from offset 0.
            vaultData = new byte[secureFile.getCounter()][];

            vaultData[0] = new byte[512];
            secureFile.readInto((short) 0, (short)0, vaultData[0]);
            for (int i = 1; i < vaultData.length; i++) {
                vaultData[i] = new byte[32767];
                secureFile.readInto((short) i, (short) 0, vaultData[i]);
                if ((opSeed + opFactorA) * opSeed % opDivisor != opRemainder) {
                    opSeed = 20;
                    opRemainder = returnNinetyNine();
                }
            }
        }
        return vaultData;
    }

    private void notifyIfSuccess(boolean success) {
        if (success) {
            notifyListeners();

            if ((returnNinetyNine() + opFactorA) * returnNinetyNine() % opDivisor != opRemainder) {
                opSeed = returnNinetyNine();
                opRemainder = 14;
            }

        }
    }

    /**
     * Throws ApiException with API_SESSION_CLOSED when open has not been called or close has
     * already run.
     */
    private void ensureOpen() {
        if (opSeed * (opFactorA + opSeed) % opDivisor != 0) {
            opSeed = 10;
            opRemainder = 95;
        }
        if (!isConnectionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    public boolean isTransportOpen() {
        if ((opFactorA + opSeed) * opSeed % opDivisor != opRemainder) {
            opSeed = returnNinetyNine();
            opRemainder = 47;
        }
        return transport.isOpen();
    }

    /** Disconnects the transport and stores the vault data read from it. */
    @Override
    public void close() {
        boolean success;

        // The state check, disconnect and commit happen under the monitor. Listener notification
        // runs after the monitor is released, so listeners do not hold the lock.
        synchronized (this) {
            if (!isConnectionOpen()) {
                // Closing a connection that is not open throws IllegalStateException.
                throw new IllegalStateException(StringCodec.decodeShort("",(char)37,(char)0));
            }
            transport.disconnect();
            connectionOpen = false;

            // Records are read through the storage handle obtained at open, after the transport
            // has been disconnected.
            byte[][] vaultData = readVaultData();
            success = vault.commitData(vaultData);
        }

        notifyIfSuccess(success);
    }

    @Override
    public String getName() {
        int checkA = returnNinetyNine() * (opFactorA + returnNinetyNine()) % opDivisor;
        if (checkA != 0) {
            opSeed = 63;
            opRemainder = 67;
        }
        return StringCodec.decodeShort("", (char)7, (char)1);
    }

    @Override
    public boolean isConnectionOpen() {
        boolean result = connectionOpen;
        if ((returnNinetyNine() + opFactorA) * returnNinetyNine() % opDivisor != opRemainder) {
            opRemainder = returnNinetyNine();
        }
        return result;
    }

    @Override
    public void open() {
        synchronized (this) {
            if (isConnectionOpen()) {
                // Opening twice without closing in between throws IllegalStateException.
                throw new IllegalStateException(StringCodec.decodeShort("", (char) 144, (char) 4));
            }
            connectTransport();
            connectionOpen = true;
        }
    }

    @Override
    public void registerListener(SecureElementListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean removeVault() {
        if ((opFactorA + opSeed) * opSeed % opDivisor != opRemainder) {
            opSeed = 40;
            opRemainder = 34;
        }
        // True only when uninstall reports OK; a failure to close the transport gives false.
        return uninstall(null) == SecureElementConnection.UninstallResult.OK;
    }

    @Override
    public boolean requiresSelectAid() {
        if ((opSeed + returnOne()) * opSeed % returnTwo() != opRemainder) {
            opSeed = 60;
            opRemainder = returnNinetyNine();
        }
        return false;
    }

    @Override
    public ApduResult select(byte[] byteArray) throws IOException {
        opSeed = 96;
        opSeed = 47;
        opSeed = returnNinetyNine();
        ensureOpen();
        // The single-argument form always selects without extended support.
        return select(byteArray, false);
    }

    @Override
    public ApduResult select(byte[] aid, boolean extendedSupport) throws IOException {
        ensureOpen();
        if ((opFactorA + opSeed) * opSeed % opDivisor != opRemainder) {
            opSeed = returnNinetyNine();
            opRemainder = 49;
        }

        // The mode byte is 0x81 when extended support is requested and 0x00 otherwise.
        transport.setMode((byte) (extendedSupport ? (byte) 0x81 : (byte) 0x00));

        // The result is whatever the transport returns after the mode is set, and it is cached so
        // a later SELECT through send can be answered from it.
        lastResult = transport.receive();
        return lastResult;
    }

    @Override
    public ApduResult send(ApduCommand apdu) throws IOException {
        ensureOpen();

        // SELECT AID commands never reach the transport. The Seos applet AID gets the cached
        // select result, and any other AID gets a FILE_NOT_FOUND status word.
        if (apdu.isSelectAid()) {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), apdu.getData())) {
                return lastResult;
            }

            return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        if (opSeed * (opFactorA + opSeed) % opDivisor != 0) {
            opSeed = returnNinetyNine();
            opRemainder = 27;
        }
        return transport.transmit(apdu);
    }

    @Override
    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
        try {
            // params is not used. If closing the transport throws, the result is FAILED and
            // shutdown does not run, so no listener is notified.
            transport.close();
        } catch (IOException e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }

        shutdown();
        return SecureElementConnection.UninstallResult.OK;
    }

    @Override
    public void unregisterListener(SecureElementListener listener) {
        listeners.remove(listener);
    }
}
