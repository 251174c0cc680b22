package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeys;

/**
 * The SDK-internal side of {@link MobileKeys}: the listener its parts report events to.
 */
public interface InternalMobileKeys extends MobileKeys {

    StatisticsListener connectionListener();
}
