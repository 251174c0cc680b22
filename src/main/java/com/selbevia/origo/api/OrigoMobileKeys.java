package com.selbevia.origo.api;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.ArrayList;
import java.util.List;

public class OrigoMobileKeys {

    private final MobileKeys mobileKeys;

    public OrigoMobileKeys(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }

    public List<OrigoMobileKey> listMobileKeys() throws OrigoMobileKeysException {
        try {
            final List<OrigoMobileKey> keys = new ArrayList<>();
            for (MobileKey key : mobileKeys.listMobileKeys()) {
                keys.add(new OrigoMobileKey(key));
            }
            return keys;
        } catch (MobileKeysException e) {
            throw new OrigoMobileKeysException(e);
        }
    }

    public OrigoEndpointInfo getEndpointInfo() throws OrigoMobileKeysException {
        try {
            return new OrigoEndpointInfo(mobileKeys.getEndpointInfo());
        } catch (MobileKeysException e) {
            throw new OrigoMobileKeysException(e);
        }
    }
}
