package app.ble;

import kotlin.TuplesKt;

public final class StatusMessage extends BaseMessage {
    public StatusMessage(int status) {
        super(Message.Type.STATUS, TuplesKt.to(StringCodec.decode("", '\u00e6', '\u0003', '\0'), status));
    }
}
