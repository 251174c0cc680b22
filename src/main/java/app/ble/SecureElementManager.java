/*
 * Opens and drives sessions on a secure element connection, first waiting for the shared
 * connection to be free. openSession, createReaderSession and runOfflineScript each call
 * awaitConnectionOpen with the configured wait and poll interval. They then do their work and
 * close the connection on failure; runOfflineScript always closes it. Checked exceptions from the
 * wait loop are rethrown unchecked.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementManager {

    private static final int WAIT_MS = 2000;

    private static final int POLL_INTERVAL_MS = 20;

    private static final Logger LOG = LoggerFactory.getLogger(SecureElementManager.class);

    private final SecureElementConnection connection;

    private final SeosConnection seosConnection;

    private int pollIntervalMillis = POLL_INTERVAL_MS;

    private int waitMillis = WAIT_MS;


    public SecureElementManager(SecureElementConnection connection) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
    }

    /**
     * Any exception from the connection is reported as FAILED rather than thrown.
     */
    public SecureElementConnection.UninstallResult uninstall(final AsynchronousUninstallParameters parameters) {
        try {
            return connection.uninstall(parameters);
        } catch (Exception exception) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public Session openSession(SessionParameters sessionParameters) throws SessionException {
        // Opens the connection or fails after waitMillis. On success the opened connection is
        // handed to the SecureSession and not closed here.
        awaitConnectionOpen(connection, waitMillis, pollIntervalMillis);
        try {
            byte[] aid = SeosConstants.getSeosAppletAid();
            // The Seos applet must be selected before a session can be established on it.
            connection.select(aid, false);
            return new SecureSession(
                connection,
                seosConnection.establishSession(sessionParameters)
            );
        } catch (IOException e) {
            // Any failure closes the connection opened above, since a connection left open would
            // make later calls wait until they time out. IOException is wrapped, while session and
            // runtime errors pass through unchanged.
            connection.close();
            throw new SecureElementConnectionException(
                StringCodec.decodeShort("",
                    ((char) 181),
                    ((char) 1)
                ), e
            );
        } catch (SessionException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    public boolean eraseVault() {
        return connection.removeVault();
    }

    /**
     * Polls until the connection is not open, then opens it and returns. The check and the open
     * sit under the connection's lock, so they cannot interleave with another caller locking the
     * same object. Example: a timeout of 2000 and an interval of 20 allow 100 checks before
     * SDK_BUSY. A timeout of 0 still makes one check, because the loop is do-while.
     */
    public void awaitConnectionOpen(SecureElementConnection connection, int timeoutMillis, int intervalMillis) {
        try {
            int remainingMillis = timeoutMillis;
            do {
                synchronized (connection) {
                    if (!connection.isConnectionOpen()) {
                        connection.open();
                        return;
                    }
                }
                // Connection is busy; wait before another attempt
                Method method = Thread.class.getMethod(
                    StringCodec.decodeShort("ga[\\h",
                        ('y'),
                        ((char) 0)
                    ),
                    long.class);
                try {
                    try {
                        method.invoke(null, (long) intervalMillis);
                    } catch (InvocationTargetException e) {
                        // The call goes through reflection, so its exceptions arrive wrapped.
                        // Unwrapping lets an InterruptedException be ignored, while any other
                        // cause reaches the outer catch.
                        throw e.getCause();
                    }
                } catch (InterruptedException interruptedException) {
                    // Ignore
                }
                remainingMillis -= intervalMillis;
            } while (remainingMillis > 0);
            // Reached only once the whole wait is used up. It is caught below and rethrown
            // unchanged.
            throw new ApiException(InternalErrorCode.SDK_BUSY,
                StringCodec.decodeShort("",
                ((char) 4),
                ((char) 4)
            ));
        } catch (Throwable throwable) {
            // Any throwable, including a checked one from reflection, leaves unchanged. The throw
            // keyword tells the compiler this path ends here.
            throw rethrow(throwable);
        }
    }

    /**
     * Changes the wait used by later openSession, createReaderSession and runOfflineScript calls;
     * both values are in milliseconds.
     */
    public void setRetryPolicy(int pollIntervalMillis, int waitMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
        this.waitMillis = waitMillis;
    }

    public ReaderSession createReaderSession(byte[] aid, boolean continuous) {
        awaitConnectionOpen(connection, waitMillis, pollIntervalMillis);
        try {
            return new SecureElementReaderSession(connection, aid, continuous);
        } catch (IOException e) {
            // Only an IOException closes the connection here. On success it stays open for the
            // reader session.
            connection.close();
            throw new SecureElementConnectionException(
                StringCodec.decodeShort("",
                    ((char) 30),
                    ((char) 1)
                ), e
            );
        }
    }

    public ScriptResult runOfflineScript(ApduBatch batch) {
        awaitConnectionOpen(connection, waitMillis, pollIntervalMillis);
        List<ApduResult> results;
        try {
            connection.select(getAppletAid(), false);
            results = new SeosOfflineScriptExecutor(connection).execute(batch.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e,
                StringCodec.decode("",
                    ((char) 19),
                    ((char) 59),
                    ((char) 0)
                )
            );
        } finally {
            // Closed on every path, success included, so the whole script runs within this one
            // call.
            connection.close();
        }
        return new ScriptResult(results);
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as is and the method never
        // returns normally.
        throw (T) thrown;
    }
}
