/*
 * Holds the four random values produced during authentication. Each value is checked as non-null
 * and non-empty, then copied in the constructor. Each getter returns a fresh copy, so callers can
 * never change the stored arrays.
 */
package app.ble;

import com.assaabloy.seos.access.util.SeosException;

import static java.util.Arrays.copyOf;

/**
 * Holds copies of the random values generated during authentication.
 */
public class SessionRandoms {

    private final byte[] randomHost;

    private final byte[] randomDevice;

    private final byte[] randomIfd;

    private final byte[] randomIcc;

    /**
     * The parameter order is ifd, icc, host, device. Every check runs before any copy, so a
     * failing value leaves nothing stored.
     */
    public SessionRandoms(byte[] randomIfd, byte[] randomIcc, byte[] randomHost, byte[] randomDevice) {
        requireNonEmpty("randomIfd", randomIfd);
        requireNonEmpty("randomIcc", randomIcc);
        requireNonEmpty("", randomHost);
        requireNonEmpty("", randomDevice);

        this.randomIfd = copyOf(randomIfd, randomIfd.length);
        this.randomIcc = copyOf(randomIcc, randomIcc.length);
        this.randomHost = copyOf(randomHost, randomHost.length);
        this.randomDevice = copyOf(randomDevice, randomDevice.length);
    }

    /**
     * A null array and a zero-length array both throw a SeosException whose message begins with
     * rndName.
     */
    private static void requireNonEmpty(String rndName, byte[] rndVal) {
        if (rndVal == null || rndVal.length == 0) {
            throw new SeosException(
                rndName + " generated during authentication is empty");
        }
    }

    /**
     * Returns a new array on every call, so changes made by the caller do not reach the stored
     * value.
     */
    public byte[] getRandomHost() {

        return copyOf(randomHost, this.randomHost.length);
    }

    public byte[] getRandomIfd() {
            return copyOf(randomIfd, this.randomIfd.length);
    }

    public byte[] getRandomDevice() {
        return copyOf(randomDevice, this.randomDevice.length);
    }


    public byte[] getRandomIcc() {
        return copyOf(randomIcc, this.randomIcc.length);
    }
}
