package app.ble;

public final class AkeEvent extends BaseLogEvent {

    private final int first;
    private final int second;

    public AkeEvent(int first, int second) {
        super(LogEvent.EventType.INT_PAIR, kotlin.TuplesKt.to(StringCodec.decodeShort("\u000f\u0011\u0019\u0019\u0019", 'Ö', '\u0002'), Integer.valueOf(first)), kotlin.TuplesKt.to(StringCodec.decodeShort("\u0009yv\u0002\u0000t", 'é', '\u0002'), Integer.valueOf(second)));
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return this.first;
    }

    public final int getSecond() {
        return this.second;
    }
}
