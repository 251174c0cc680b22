/*
 * Statistics event with type APP_STARTED and no metadata, the same type a plain app-start event
 * can carry.
 */
package com.selbevia.origo.statistics.endpoint;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

public class AppStartedAfterUpgradeEvent extends StatisticsEventImpl {

    public AppStartedAfterUpgradeEvent() {
        super(StatisticsEvent.EventType.APP_STARTED);
    }

}
