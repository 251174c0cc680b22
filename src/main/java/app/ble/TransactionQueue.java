package app.ble;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's transaction queue: runs each transaction on one background thread once the secure element
 * connection is free, retrying with back-off while it is in use, and hands the result to the transaction's
 * callback.
 */
public class TransactionQueue implements Connection {

    private static final RetryPolicy RETRY_POLICY = new RetryPolicy(500, TimeUnit.MILLISECONDS, 2, 5);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<SessionFactory, RetryTask> tasks = new ConcurrentHashMap<>();
    private final SecureElementConnection secureElement;

    public TransactionQueue(SecureElementConnection secureElement) {
        this.secureElement = secureElement;
    }

    @Override
    public void connect(SessionFactory sessionFactory) {
        tasks.values().removeIf(RetryTask::isDone);
        RetryTask task = new RetryTask(executor, new ConnectionCheckTask(this, sessionFactory), RETRY_POLICY);
        tasks.put(sessionFactory, task);
        executor.execute(task);
    }

    @Override
    public void disconnect(SessionFactory sessionFactory) {
        RetryTask task = tasks.remove(sessionFactory);
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public boolean isConnected() {
        return secureElement.isConnectionOpen();
    }

    @Override
    public void reset(SessionFactory sessionFactory) {
        for (SessionFactory queued : tasks.keySet()) {
            disconnect(queued);
        }
        connect(sessionFactory);
    }
}
