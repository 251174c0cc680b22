package app.ble;

import java.util.Arrays;

/**
 * Wraps scanning result.
 */
public class ReaderScanResult {

    /** Maximum amount of object to store in recycle pool. */
    private static final int MAX_POOL_SIZE = 20;

    /** Lock object for manipulating recycle pool. */
    private static final Object POOL_LOCK = new Object();

    /** Head of the recycle pool. */
    private static ReaderScanResult sPool;

    /** Current size of the recycle pool. */
    private static int poolSize = 0;

    /** Recycle pool next element. */
    public ReaderScanResult next;

    /** True when recycled.*/
    private boolean recycled;

    /** Received signal strength indication value. */
    private int rssi;

    /** Device address. */
    private String address;

    /** Scanning data. */
    private byte[] data;

    /** Timestamp given when this object was obtained. */
    private long timestamp;

    /**
     * Constructs new ScanResult.
     */
    private ReaderScanResult() {
    }

    /**
     * Utility method for obtaining instance of this class.
     *
     * @param address   The device address.
     * @param rssi      The RSSI value.
     * @param data      The raw scanning data.
     * @param timestamp The timestamp of the result.
     * @return          The new ScanResult object.
     */
    public static ReaderScanResult obtain(String address, int rssi, byte[] data, long timestamp) {
        ReaderScanResult obj;
        synchronized (POOL_LOCK) {
            if (sPool != null) {
                obj     = sPool;
                sPool   = sPool.next;
                obj.next = null;
                obj.recycled = false;
                poolSize--;
            } else {
                obj = new ReaderScanResult();
            }
        }
        obj.address = address;
        obj.rssi = rssi;
        obj.data = Arrays.copyOf(data, data.length);
        obj.timestamp = timestamp;
        return obj;
    }

    /**
     * @return TRUE when this object has been recycled. Object should not be used after that.
     */
    public boolean isRecycled() {
        return recycled;
    }

    /**
     * @return the timestamp given when this object was obtained.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return The received signal strength indication value.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * @return The device address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return  The raw scanning data.
     */
    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Recycles this object.
     */
    public void recycle() {
        synchronized (POOL_LOCK) {
            if (!recycled) {
                data = null;
                rssi = 0;
                address = null;
                recycled = true;
                if (poolSize < MAX_POOL_SIZE) {
                    next = sPool;
                    sPool = this;
                    poolSize++;
                }
            }
        }
    }
}
