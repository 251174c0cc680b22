package app.ble;

/**
 * State event of the default kind.
 */
public final class KeyUpdatedEvent extends BaseLogEvent {

	public KeyUpdatedEvent(){
		super(EventType.DEFAULT);
	}

}
