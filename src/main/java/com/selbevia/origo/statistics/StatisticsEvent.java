package com.selbevia.origo.statistics;

import java.util.Map;

/**
 * An analytics event: a type, properties to record, and numeric increments to apply.
 */
public interface StatisticsEvent {

    /**
     * Each constant carries a display name separate from name(), e.g. UIACTION reports "UI
     * Action".
     */
    enum EventType {
        UNLOCK("Unlock"),
        UNLOCK_FAILED("Unlock failed"),
        KEY_ISSUED("Key issued"),
        KEY_REVOKED("Key revoked"),
        KEY_UPDATED("Key updated"),
        APP_STARTED("App Started"),
        PERSONALIZATION("Personalization"),
        PERSONALIZATION_FAILED("Personalization failed"),
        FILE_SYSTEM_PROTECTION_FAILED("Filesystem protection failed"),
        TERMINATED("Terminated"),
        UIACTION("UI Action");

        private final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }
        public String eventName() {
            return eventName;
        }
    }

    /**
     * The event type
     *
     * @return An event type
     */
    EventType eventType();

    /**
     * Custom properties for the event
     *
     * @return A map of properties
     */
    public Map<String, Object> properties();

    /**
     * Custom increments for the event
     *
     * @return Increments that should be performed
     */
    Map<String, ? extends Number> increments();

}
