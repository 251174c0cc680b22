package app.ble;

/**
 * Told of the advertiser's state changes (BleController) and of the session owner's own steps.
 */
public interface StateListener {

    void onDisconnect2();

    void onRepeatingAdvertisingStarted();

    void onTimedAdvertisingStarted();

    void onTimedAdvertisingStopped();

    void onRepeatingAdvertisingStopped();

    void onAdvertisingFailed();

    void onIdle();

    void onWriteReady();

    void onStatusCode(int statusCode);
}
