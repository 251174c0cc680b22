package com.selbevia.origo.api.ble;

import com.assaabloy.mobilekeys.api.ble.Reader;

public class OrigoReader {

    private final Reader reader;

    public OrigoReader(Reader reader) {
        this.reader = reader;
    }
}
