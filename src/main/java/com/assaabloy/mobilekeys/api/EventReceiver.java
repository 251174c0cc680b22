package com.assaabloy.mobilekeys.api;

/**
 * Receives the events posted on the SDK's event bus for the event classes it registered for.
 */
public interface EventReceiver {

    void onEvent(Object event);
}
