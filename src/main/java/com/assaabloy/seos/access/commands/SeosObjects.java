package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosTag;

import java.util.function.Function;

/** The data objects a session reads: each one's tag and its type. */
public final class SeosObjects<T> {

    public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(new SeosTag(0xDF20), OtpValue::new);
    public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(new SeosTag(0xDF21), OtpCounter::new);
    public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS =
            new SeosObjects<>(new SeosTag(0xFF02), EndpointParameters::new);

    private final SeosTag tag;
    private final Function<byte[], T> reader;

    private SeosObjects(SeosTag tag, Function<byte[], T> reader) {
        this.tag = tag;
        this.reader = reader;
    }

    public static SeosObjects<DataObject> dataObject(SeosTag tag) {
        return new SeosObjects<>(tag, data -> new DataObject(tag, data));
    }

    SeosTag tag() {
        return tag;
    }

    T read(byte[] value) {
        return reader.apply(value);
    }
}
