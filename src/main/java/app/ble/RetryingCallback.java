/*
 * Starts a secure element transaction over a connector, retrying when the network is available and
 * throttling retries to one per five seconds. retryIfDue and retry both go through
 * attemptWhenReady. That method connects now or registers this object with the network monitor.
 * The monitor later calls onCompleted, which makes the attempt and stops the monitor. The
 * transaction callbacks are empty.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingCallback implements MobileKeysCallback, CompletionCallback {

    private static final Logger LOG = LoggerFactory.getLogger(RetryingCallback.class);

    private static final long RETRY_INTERVAL_MS = 5000;

    private final NetworkMonitor networkMonitor;

    private final SecureElementManager manager;

    private final Connection connector;

    private long lastAttemptMillis = 0;

    public RetryingCallback(Connection connector, NetworkMonitor networkMonitor, SecureElementManager manager) {
        this.connector = connector;
        this.networkMonitor = networkMonitor;
        this.manager = manager;
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
    }

    private void attemptTransaction() {
        try {
            // The time is recorded before connecting and reset to 0 on failure, so the next
            // retryIfDue is not throttled.
            lastAttemptMillis = currentTimeMillis();
            connector.connect(new SessionStarter(manager, this));
        } catch (Exception exception) {
            lastAttemptMillis = 0;
        }
    }

    private boolean isRecentAttempt() {
        // Example: last attempt at 10000 ms. At 13000 the gap of 3000 is under 5000, so retryIfDue
        // skips. At 15000 the gap of 5000 is not, so it retries. The initial 0 makes the first
        // call due.
        return (currentTimeMillis() - lastAttemptMillis < RETRY_INTERVAL_MS);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private void attemptWhenReady() {
        if (networkMonitor.isConnected()) {
            attemptTransaction();
        } else {
            networkMonitor.awaitConnection(this);
        }
    }

    @Override
    public void onCompleted() {
        attemptTransaction();
        networkMonitor.stopAwaiting();
    }

    public void retryIfDue() {
        if (!isRecentAttempt()) {
            attemptWhenReady();
        }
    }

    public void retry() {
        attemptWhenReady();
    }

}
