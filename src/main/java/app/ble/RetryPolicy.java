package app.ble;

import java.util.concurrent.TimeUnit;

/**
 * How a {@link RetryTask} retries: first delay, its unit, the factor each retry multiplies it by, and how often.
 */
public class RetryPolicy {

    private final int initialDelay;
    private final TimeUnit delayUnit;
    private final int backoffFactor;
    private final int maxRetries;

    public RetryPolicy(int initialDelay, TimeUnit delayUnit, int backoffFactor, int maxRetries) {
        this.initialDelay = initialDelay;
        this.delayUnit = delayUnit;
        this.backoffFactor = backoffFactor;
        this.maxRetries = maxRetries;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public TimeUnit getDelayUnit() {
        return delayUnit;
    }

    public int getBackoffFactor() {
        return backoffFactor;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
