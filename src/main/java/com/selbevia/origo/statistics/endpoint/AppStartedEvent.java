/*
 * Statistics event whose type is chosen by the caller, with optional key-value metadata entries
 * forwarded unchanged to StatisticsEventImpl.
 */
package com.selbevia.origo.statistics.endpoint;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

import java.util.Map;

public class AppStartedEvent extends StatisticsEventImpl {

    @SafeVarargs
    public AppStartedEvent(StatisticsEvent.EventType eventType, Map.Entry<String, Object>... eventMetaData) {
        super(eventType, eventMetaData);
    }

    public AppStartedEvent(StatisticsEvent.EventType eventType) {
        super(eventType);
    }

}
