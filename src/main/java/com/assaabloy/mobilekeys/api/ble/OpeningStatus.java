package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended (the failure kinds the statistics report, UnlockFailedTimedEvent.Status).
 */
public enum OpeningStatus {
    SUCCESS,
    BLUETOOTH_COMMUNICATION_FAILED,
    TIMED_OUT,
    DEVICE_TIMED_OUT_EARLY,
    DEVICE_TIMED_OUT_APDU,
    DEVICE_TIMED_OUT_FRAGMENT,
    READER_TIMED_OUT_BLE,
    READER_TIMED_OUT_APDU,
    READER_TIMED_OUT_FRAGMENT,
    OUT_OF_RANGE,
    BUSY,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED,
    REJECTED,
    READER_ANTI_PASSBACK,
    READER_FAILURE
}
