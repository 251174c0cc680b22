package app.ble;

/**
 * The scanner's life cycle, and what the reader list tells it.
 */
public interface ScannerControl {
    void onStart();

    void doStop();

    default void onPause() {
    }

    default void release() {
    }

    default void onScanFailed2() {
    }

    default void onCleared() {
    }

    default void onError() {
    }

    default void onNoDevices() {
    }

    default void onFirstDevice() {
    }

    default void onFirstConnected() {
    }

    default void stop() {
    }
}
