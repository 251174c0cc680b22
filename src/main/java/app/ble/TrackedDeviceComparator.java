package app.ble;

import java.util.Comparator;

/**
 * Strongest filtered signal first.
 */
public class TrackedDeviceComparator implements Comparator<TrackedDevice> {
    @Override
    public int compare(TrackedDevice first, TrackedDevice second) {
        return Integer.compare(second.getRssiFilter().getFilteredRssi(), first.getRssiFilter().getFilteredRssi());
    }
}
