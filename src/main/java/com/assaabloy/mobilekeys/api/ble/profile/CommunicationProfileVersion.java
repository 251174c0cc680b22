package com.assaabloy.mobilekeys.api.ble.profile;

/**
 * The version of the reader communication profile an advertisement announces.
 */
public enum CommunicationProfileVersion {
    V0,
    V1,
    V1NA
}
