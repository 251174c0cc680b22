package com.selbevia.origo.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * The Origo facade over {@link MobileKeysApi}: it initialises the SDK and wraps what it gives.
 */
public final class OrigoMobileKeysApi {

    private static final OrigoMobileKeysApi INSTANCE = new OrigoMobileKeysApi(MobileKeysApi.getInstance());

    private final MobileKeysApi mobileKeysApi;

    private OrigoMobileKeysApi(MobileKeysApi mobileKeysApi) {
        this.mobileKeysApi = mobileKeysApi;
    }

    public static OrigoMobileKeysApi getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        mobileKeysApi.initialize(context, apiConfiguration, scanConfiguration);
    }

    public boolean isInitialized() {
        return mobileKeysApi.isInitialized();
    }

    public OrigoMobileKeys getMobileKeys() {
        return new OrigoMobileKeys(mobileKeysApi.getMobileKeys());
    }
}
