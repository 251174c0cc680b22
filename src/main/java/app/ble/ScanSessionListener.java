package app.ble;

public interface ScanSessionListener {
    void onScanResult(ReaderScanResult scanResult);

    void onScanComplete();

    void onScanStarted();
}
