package com.assaabloy.mobilekeys.api.ble.profile;

public enum CommunicationProfileVersion {
    V0,
    V1,
    V1NA
}
