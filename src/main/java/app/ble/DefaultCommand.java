package app.ble;

/**
 * State event of the default kind.
 */
public final class DefaultCommand extends StateEvent {

	public DefaultCommand(){
		super(Kind.DEFAULT);
	}

}
