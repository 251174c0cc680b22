package com.selbevia.origo.api;

import com.assaabloy.mobilekeys.api.MobileKey;

public class OrigoMobileKey {

    private final MobileKey mobileKey;

    public OrigoMobileKey(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
    }

    public byte[] getAdditionalMetadata(int tag) {
        return mobileKey.getAdditionalMetadata(tag);
    }

    public String getExternalId() {
        return mobileKey.getExternalId();
    }
}
