/*
 * KEY_ISSUED statistics event that reports +1 on the "Key count" counter. KeyRevokeEvent reports
 * -1 on the same counter.
 */
package com.selbevia.origo.statistics.mobilekey;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

import java.util.Collections;
import java.util.Map;

public class KeyIssueEvent extends StatisticsEventImpl {
    static final String KEY_COUNT = "Key count";

    /**
     * Built once during field initialization, so increments() returns the same immutable singleton
     * map on every call.
     */
    private final Map<String, ? extends Number> increments = initIncrements();

    public KeyIssueEvent() {
        super(StatisticsEvent.EventType.KEY_ISSUED);
    }

    @Override
    public Map<String, ? extends Number> increments() {
        return increments;
    }

    private Map<String, ? extends Number> initIncrements() {
        return Collections.singletonMap(KEY_COUNT, 1);
    }
}
