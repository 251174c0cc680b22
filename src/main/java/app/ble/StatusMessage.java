package app.ble;

import kotlin.TuplesKt;

public final class StatusMessage extends BaseLogEvent {
    public StatusMessage(int status) {
        super(LogEvent.EventType.STATUS, TuplesKt.to(StringCodec.decode("", '\u00e6', '\u0003', '\0'), status));
    }
}
