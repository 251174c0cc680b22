/*
 * Maps a BLE opening type from the mobile keys SDK to a UI action label. The mapping depends on
 * the shared static openedBy, which must be set before calling fromOpeningType.
 */
package com.selbevia.origo.statistics.UI;

import android.util.Log;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

public enum UiActionEventType {
    NFC(null),
    TAP(OpeningType.PROXIMITY),
    TNG(OpeningType.MOTION),
    BLE_SEAMLESS(OpeningType.SEAMLESS),
    TAP_ENHANCED(OpeningType.PROXIMITY_ENHANCED),
    BLE_APP(OpeningType.APPLICATION_SPECIFIC),
    MOB_WIDGET(null),
    WATCH_WIDGET(null);

    UiActionEventType(OpeningType openingType) {
        this.openingType = openingType;
    }

    /**
     * Process-wide mutable state read only for APPLICATION_SPECIFIC openings: "WIDGET" gives
     * MOB_WIDGET, and any other value, null included, gives WATCH_WIDGET.
     */
    public static String openedBy;
    private final OpeningType openingType;

    /**
     * Searches the constants in declaration order and returns the first whose opening type is the
     * same instance. A null argument matches NFC first, so it yields NFC. BLE_APP is never
     * returned, because its opening type always takes the widget branch.
     */
    public static UiActionEventType fromOpeningType(OpeningType openingType) {
        for (UiActionEventType actionEventType : values()) {
            if (openingType == actionEventType.openingType) {
                // Application specific openings are logged as either a phone widget or a watch widget action.
                if (openingType == OpeningType.APPLICATION_SPECIFIC) {
                    if ("WIDGET".equals(openedBy)) {
                        Log.d("UnlockEventType", "Logging opening type as WIDGET");
                        return MOB_WIDGET;
                    } else {
                        Log.d("UnlockEventType", "Logging opening type as WATCH_WIDGET");
                        return WATCH_WIDGET;
                    }
                } else {
                    return actionEventType;
                }
            }
        }

        // Reached only when no constant carries the given opening type.
        throw new EnumConstantNotPresentException(UiActionEventType.class, openingType.name());
    }
}
