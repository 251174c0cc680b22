package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/**
 * A reader's GATT service and the characteristic the phone writes to and gets notified on.
 */
public class UuidPair {

    private final UUID serviceUuid;
    private final UUID characteristicUuid;

    public UuidPair(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }
}
