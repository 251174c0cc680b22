package app.ble;

/** A logical channel of the card runtime (not supported). */
public class ChannelHandle {
}
