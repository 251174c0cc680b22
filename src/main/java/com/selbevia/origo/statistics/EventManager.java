package com.selbevia.origo.statistics;

import com.selbevia.origo.api.OrigoMobileKeys;

public interface EventManager {

    void setEnvironment(String environment);

    void reloadProperties();

    void initializeTimedEvent(StatisticsEvent.EventType eventType);

    void sendEvent(StatisticsEvent event);

    /**
     * Send event which checks network availability.
     *
     * @param event network event.
     */
    void sendNetworkEvent(StatisticsEvent event);

    int getConnectionTimeout(int defaultTimeout);

    void addedInvitationCode(String invitationCode);

    void setMobileKeys(OrigoMobileKeys mobileKeys);

    void flushEvents();
}
