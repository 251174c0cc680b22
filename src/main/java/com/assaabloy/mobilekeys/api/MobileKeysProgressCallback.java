package com.assaabloy.mobilekeys.api;

/**
 * A callback that also hears how a transaction with the key server goes.
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {

    void handleMobileKeysTransactionProgress(ProgressEvent event);
}
