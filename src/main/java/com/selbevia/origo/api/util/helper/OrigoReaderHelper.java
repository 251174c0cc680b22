package com.selbevia.origo.api.util.helper;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.selbevia.origo.api.ble.OrigoReader;

public class OrigoReaderHelper {

    public static OrigoReader getOrigoReader(Reader reader) {
        return reader == null? null : new OrigoReader(reader);
    }
}
