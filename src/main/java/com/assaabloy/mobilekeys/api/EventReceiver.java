package com.assaabloy.mobilekeys.api;

/**
 * Receives the SDK events of the class it is registered for on the event bus, on the main thread.
 */
public interface EventReceiver {

    void onEvent(Object event);
}
