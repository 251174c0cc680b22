package app.ble;

/**
 * State event of the default kind.
 */
public final class DefaultCommand extends BaseLogEvent {

	public DefaultCommand(){
		super(EventType.DEFAULT);
	}

}
