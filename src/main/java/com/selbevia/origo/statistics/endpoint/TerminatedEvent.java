/*
 * TERMINATED statistics event without metadata. It nests an enum naming two termination sources,
 * BACKEND and USER, which the constructor does not take.
 */
package com.selbevia.origo.statistics.endpoint;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

public class TerminatedEvent extends StatisticsEventImpl {
    public TerminatedEvent() {
        super(StatisticsEvent.EventType.TERMINATED);
    }

    public enum TerminatedType {
        BACKEND, USER
    }
}
