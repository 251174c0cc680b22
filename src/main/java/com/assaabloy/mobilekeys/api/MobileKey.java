package com.assaabloy.mobilekeys.api;

public interface MobileKey {

    byte[] getAdditionalMetadata(int tag);

    String getExternalId();

    KeyIdentifier getIdentifier();
}
