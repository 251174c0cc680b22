package app.ble;

import java.util.UUID;

/**
 * What the phone knows of a reader session: its id, the advertisement data, a name and settings.
 */
public class SessionConfig {

    private final UUID id;
    private final AdvertisementData advertisementData;
    private final String name;
    private final int settings;

    public SessionConfig(UUID id, AdvertisementData advertisementData, String name, int settings) {
        this.id = id;
        this.advertisementData = advertisementData;
        this.name = name;
        this.settings = settings;
    }

    public AdvertisementData advertisementData() {
        return advertisementData;
    }

    public String getName() {
        return name;
    }
}
