/*
 * Maps a BLE opening type from the mobile keys SDK to an unlock label for statistics.
 * APPLICATION_SPECIFIC is split further by the shared static openedBy, which callers must set
 * before fromOpeningType runs.
 */
package com.selbevia.origo.statistics.ble;

import android.util.Log;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

public enum UnlockEventType {

    NFC(null),
    BLE_TAP(OpeningType.PROXIMITY),
    BLE_TG(OpeningType.MOTION),
    BLE_SEAMLESS(OpeningType.SEAMLESS),
    BLE_TAP_ENHANCED(OpeningType.PROXIMITY_ENHANCED),
    BLE_APP(OpeningType.APPLICATION_SPECIFIC),
    BLE_MOB_WIDGET(null),
    BLE_WATCH_WIDGET(null);

    UnlockEventType(OpeningType openingType) {
        this.openingType = openingType;
    }

    /**
     * Read only for APPLICATION_SPECIFIC unlocks: null gives BLE_APP, "WIDGET" gives
     * BLE_MOB_WIDGET, and any other string gives BLE_WATCH_WIDGET.
     */
    public static String openedBy;
    private final OpeningType openingType;

    /**
     * Searches the constants in declaration order by identity of their opening type. A null
     * argument matches NFC, the first constant with a null opening type, so it returns NFC without
     * reaching the exception.
     */
    public static UnlockEventType fromOpeningType(OpeningType openingType) {
        for (UnlockEventType unlockEventType : values()) {
            if (openingType == unlockEventType.openingType) {
                // For application specific unlocks we need to check the type of unlock call, tap, widget, watch widget or something else.
                if (openingType == OpeningType.APPLICATION_SPECIFIC) {
                    if (openedBy == null) {
                        return BLE_APP;
                    } else if (openedBy.equals("WIDGET")) {
                        Log.d("UnlockEventType", "Logging opening type as WIDGET");
                        return BLE_MOB_WIDGET;
                    } else {
                        Log.d("UnlockEventType", "Logging opening type as WATCH_WIDGET");
                        return BLE_WATCH_WIDGET;
                    }
                } else {
                    return unlockEventType;
                }
            }
        }

        // Thrown for any opening type that none of the constants carries.
        throw new EnumConstantNotPresentException(UnlockEventType.class, openingType.name());
    }
}
