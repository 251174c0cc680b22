package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/** The commands a session executes. */
public final class Commands {
    private static final byte TAG_LIST = 0x5C;

    private Commands() {
    }

    /** GET DATA of one object; its response is the object's TLV. */
    public static <T> Command<T> getSeosObject(final SeosObjects<T> object) {
        final byte[] tag = object.tag().toBytes();
        final ApduCommand apdu = SeosApduFactory.getDataCommand(
                new FluentOutputStream().write(TAG_LIST).writeLength(tag.length).write(tag).toByteArray());
        return new Command<T>() {
            @Override
            public ApduCommand apdu() {
                return apdu;
            }

            @Override
            public T parseResponse(byte[] responseData) {
                try {
                    SeosObject read = new SeosInputStream(responseData).readObject();
                    if (read == null || !read.seosTag().equals(object.tag())) {
                        return null;
                    }
                    return object.read(read.seosData());
                } catch (IOException e) {
                    throw new SeosException("Failed to read object " + object.tag(), e);
                }
            }
        };
    }
}
