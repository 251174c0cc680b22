/*
 * Creates channel controls. Each createChannel resets the shared device state, reports a
 * connection to the statistics listener, and returns a new CallbackChannelControl around the
 * transaction callback given at construction.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFactoryImpl implements SessionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SessionFactoryImpl.class);

    private final StatisticsListener registry;

    private final MobileKeysCallback callback;

    private final DeviceState state;

    public SessionFactoryImpl(MobileKeysCallback callback, StatisticsListener registry, DeviceState state) {
        this.callback = callback;
        this.registry = registry;
        this.state = state;
    }

    @Override
    public ChannelControl createChannel() {
        state.reset();
        registry.onConnected();
        return new CallbackChannelControl(callback);
    }

}
