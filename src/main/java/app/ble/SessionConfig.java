package app.ble;

import java.util.UUID;

/**
 * What a reader's advertisement says: its service UUID, the advertisement data and its name.
 */
public class SessionConfig {

    private final UUID serviceUuid;
    private final AdvertisementData advertisementData;
    private final String name;
    private final int lockServiceCode;

    public SessionConfig(UUID serviceUuid, AdvertisementData advertisementData, String name, int lockServiceCode) {
        this.serviceUuid = serviceUuid;
        this.advertisementData = advertisementData;
        this.name = name;
        this.lockServiceCode = lockServiceCode;
    }

    public AdvertisementData advertisement() {
        return advertisementData;
    }

    public String getName() {
        return name;
    }
}
