package com.assaabloy.mobilekeys.api;

/**
 * Parameters the host app gives to the SDK's statistics.
 */
public interface EventParameters {

    /**
     * @return the custom value added to every event, or null for none
     */
    Short customEventValue();
}
