package app.ble;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCheckTask implements Callable<ConnectionMonitor.Outcome> {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionCheckTask.class);
    private final ChannelProbe checker;
    private final SessionFactory provider;

    public ConnectionCheckTask(ChannelProbe checker, SessionFactory provider) {
        this.checker = checker;
        this.provider = provider;
    }

    @Override
    public ConnectionMonitor.Outcome call() throws Exception {
        if(!checker.isConnected()){
                provider.getClass().getSimpleName();
                ChannelControl channelControl = provider.createChannel();
                return new ConnectionMonitor.Outcome(true, channelControl);
        }
        return ConnectionMonitor.emptyResult;
    }
}
