package app.ble;

public final class CompletedEvent extends SetupEvent {

    public CompletedEvent() {
        super(EventTypes.Kind.DEFAULT);
    }
}
