package app.ble;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.Collection;
import java.util.Collections;

/**
 * A reader known from its session (it connected to the phone), not from a scan: no RSSI history.
 */
public class ReaderDevice extends Reader {

    private final SessionConfig sessionConfig;

    public ReaderDevice(String address, String name, SessionConfig sessionConfig) {
        super(address, name);
        this.sessionConfig = sessionConfig;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    @Override
    public int rssi() {
        return 0;
    }

    @Override
    public int rawRssi() {
        return 0;
    }

    @Override
    public long lastScanTimeStamp() {
        return 0;
    }

    @Override
    public Movement getMovement() {
        return Movement.STATIC;
    }

    @Override
    public Collection<Long> scanHistory() {
        return Collections.emptyList();
    }
}
