package app.ble;

import java.util.concurrent.TimeUnit;

/**
 * How a {@link RetryTask} retries: first delay, its unit, the factor each retry multiplies it by, and how often.
 */
public class RetryPolicy {

    private final int initialDelay;
    private final TimeUnit retryDelay;
    private final int backoffFactor;
    private final int maxRetries;

    public RetryPolicy(int initialDelay, TimeUnit retryDelay, int backoffFactor, int maxRetries) {
        this.initialDelay = initialDelay;
        this.retryDelay = retryDelay;
        this.backoffFactor = backoffFactor;
        this.maxRetries = maxRetries;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public TimeUnit getRetryDelay() {
        return retryDelay;
    }

    public int getBackoffFactor() {
        return backoffFactor;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
