package app.ble;

public interface ScanCallback2 {
    void registerListener(ScanResult2 scanResult2);

    void onScanComplete();

    void onScanAborted();
}
