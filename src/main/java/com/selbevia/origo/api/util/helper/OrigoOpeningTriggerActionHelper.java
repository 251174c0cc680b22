package com.selbevia.origo.api.util.helper;

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.selbevia.origo.api.ble.OrigoOpeningTriggerAction;

public class OrigoOpeningTriggerActionHelper {

    public static OrigoOpeningTriggerAction getOrigoOpeningTriggerAction(OpeningTriggerAction openingTriggerAction) {
        return openingTriggerAction == null? null : new OrigoOpeningTriggerAction(openingTriggerAction);
    }
}
