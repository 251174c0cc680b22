/*
 * Log event that has only the DEFAULT event type and passes no key-value pairs.
 */
package app.ble;

public final class DefaultPropertyGroup extends BaseLogEvent {

    public DefaultPropertyGroup() {
        super(LogEvent.EventType.DEFAULT);
    }

}
