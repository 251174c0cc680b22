/*
 * KEY_UPDATED statistics event with no metadata. Unlike the issue and revoke events, it does not
 * override increments.
 */
package com.selbevia.origo.statistics.mobilekey;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

public class KeyUpdateEvent extends StatisticsEventImpl {
    public KeyUpdateEvent() {
        super(StatisticsEvent.EventType.KEY_UPDATED);
    }

}
