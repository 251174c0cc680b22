package app.ble;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCheckTask implements Callable<RetryTask.Result> {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionCheckTask.class);
    private final Connection checker;
    private final SessionFactory provider;

    public ConnectionCheckTask(Connection checker, SessionFactory provider) {
        this.checker = checker;
        this.provider = provider;
    }

    /**
     * A new channel is created only when the checker reports no connection, and it is returned
     * flagged true. When connected, the shared emptyResult is returned.
     */
    @Override
    public RetryTask.Result call() throws Exception {
        if(!checker.isConnected()){
                provider.getClass().getSimpleName();
                ChannelControl channelControl = provider.createChannel();
                return new RetryTask.Result(true, channelControl);
        }
        return RetryTask.emptyResult;
    }
}
