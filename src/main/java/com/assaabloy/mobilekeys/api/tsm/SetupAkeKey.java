package com.assaabloy.mobilekeys.api.tsm;

/** A key from the key server's AKE setup step, prepared before it is shared. */
public interface SetupAkeKey {
    void prepare();
}
