/*
 * Builds a UI action statistics event whose single property, stored under the key "type", is the
 * name of the given UiActionEventType constant.
 */
package com.selbevia.origo.statistics.UI;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;

import java.util.AbstractMap;

public class UIActionEvent extends StatisticsEventImpl {
    static final String OPENING_TYPE = "type";

    public UIActionEvent (UiActionEventType type) {
        super(StatisticsEvent.EventType.UIACTION, new AbstractMap.SimpleEntry(OPENING_TYPE, type.name()));
    }
}
