package app.ble;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * A scanned reader as the reader list tracks it; {@link #getHandle()} is the reader the app gets.
 */
public class ReaderDevice extends TrackedDevice {

    public ReaderDevice(String address, String name, SessionConfig sessionConfig) {
        super(address, name, sessionConfig);
    }

    public ReaderDevice(String address, String name, SessionConfig sessionConfig, SignalFilter signalFilter) {
        super(address, name, sessionConfig, signalFilter);
    }

    public Reader getHandle() {
        RssiTracker tracker = getRssiFilter();
        return new ScannedReader(tracker.getFilteredRssi(), tracker.getLastRssi(), tracker.getLastTimestamp(),
                address(), getName(), getSessionConfig(), getMovement(), tracker.getTimestamps());
    }
}
