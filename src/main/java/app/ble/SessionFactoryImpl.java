package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFactoryImpl implements SessionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SessionFactoryImpl.class);

    private final ConnectionListener registry;

    private final MobileKeysCallback callback;

    private final SessionState state;

    public SessionFactoryImpl(MobileKeysCallback callback, ConnectionListener registry, SessionState state) {
        this.callback = callback;
        this.registry = registry;
        this.state = state;
    }

    @Override
    public ChannelControl open() {
        state.reset();
        registry.onConnected();
        return new ChannelControlImpl(callback);
    }

}
