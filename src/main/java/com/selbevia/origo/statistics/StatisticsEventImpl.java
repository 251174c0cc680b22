/*
 * Holds a fixed event type and a mutable property map that the varargs constructor fills from
 * key/value entries, copying each entry in argument order so a later entry with the same key
 * replaces an earlier one. Subclasses pass their properties through that constructor and may
 * override increments, which is empty here.
 */
package com.selbevia.origo.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatisticsEventImpl implements StatisticsEvent{
    private final EventType eventType;
    private final Map<String, Object> properties = new HashMap<>();

    public StatisticsEventImpl(EventType eventType){
        this.eventType = eventType;
    }

    public StatisticsEventImpl(EventType eventType, Map.Entry<String, Object>...  properties) {
        this.eventType = eventType;
        if (properties != null) {
            for (Map.Entry<String, Object> property : properties) {
                this.properties.put(property.getKey(), property.getValue());
            }
        }
    }

    public boolean EndPoint() {
        this.properties.put("END point", "endpoint");
        return false;
    }

    @Override
    public EventType eventType() {
        return eventType;
    }

    @Override
    public Map<String, Object> properties() {
        // Returns the live map, not a copy, so anything a caller puts into it shows up in this
        // event.
        return properties;
    }

    @Override
    public Map<String, ? extends Number> increments() {
        return Collections.emptyMap();
    }
}
