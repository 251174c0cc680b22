/*
 * Signals a finished setup; SetupReporter.reportDone emits it with the default event type.
 */
package app.ble;

public final class CompletedEvent extends BaseLogEvent {

    public CompletedEvent() {
        super(LogEvent.EventType.DEFAULT);
    }
}
