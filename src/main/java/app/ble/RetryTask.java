/*
 * Runs a Callable on a scheduled executor until it succeeds or exceeds the retry limit, then
 * completes this FutureTask with the last Result. run calls the callable itself and, on failure,
 * reschedules this same task; retryCount and currentDelay carry state across attempts.
 */
package app.ble;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryTask extends FutureTask<RetryTask.Result> {

    public static final Result emptyResult = new Result(false,null);
    private static final Logger LOG = LoggerFactory.getLogger(RetryTask.class);

    public static class Result {
        public final boolean success;
        public final ChannelControl response;

        public Result(boolean success, ChannelControl response) {
            this.success = success;
            this.response = response;
        }
    }

    private final ScheduledExecutorService executor;
    private final Callable<Result> callable;
    private final RetryPolicy retryPolicy;

    private int retryCount = 0;
    /**
     * Multiplied by the backoff factor after each scheduling: initial 100 and factor 2 give delays
     * 100, 200, 400.
     */
    private int currentDelay;

    public RetryTask(ScheduledExecutorService executor, Callable<Result> callable,
                     RetryPolicy retryPolicy) {
        super(callable);

        this.callable = callable;
        this.executor = executor;
        this.retryPolicy = retryPolicy;
        this.currentDelay = retryPolicy.getInitialDelay();
    }

    private void scheduleRetry() {
        executor.schedule(this, currentDelay, retryPolicy.getDelayUnit());
        currentDelay = currentDelay * retryPolicy.getBackoffFactor();
    }

    private void dispatch(ChannelControl response) {
        if (response != null ) {
            executor.execute(new ChannelCloser(response));
        }
    }

    @Override
    public void run() {
        Result result = emptyResult;
        try {
            result = callable.call();
        } catch (Exception e) {
            // a failing call counts as an unsuccessful attempt
        }

        // With maxRetries 3, failures one to three reschedule and the fourth sets the result, so
        // four attempts in all; either way a non-null response goes to a ChannelCloser.
        if (!result.success) {
            retryCount++;
            if (retryCount > retryPolicy.getMaxRetries()) {
                dispatch(result.response);
                set(result);
            } else {
                scheduleRetry();
            }
        } else {
            dispatch(result.response);
            set(result);
        }
    }
}
