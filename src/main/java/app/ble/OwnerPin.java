/*
 * Keeps a reference byte sequence, a remaining-tries counter in statusArray and a validated flag
 * in booleanArray. write stores new reference bytes, refills the counter and clears the flag.
 * clear checks candidate bytes and sets the flag only on an exact match. clearIfReady and
 * resetBuffer refill the counter and drop the flag.
 */
package app.ble;

public class OwnerPin implements Pin {

    private static final byte TRUE_VALUE = (byte) 1;

    private static final byte DEFAULT_VALUE = (byte) 0;

    private byte[] statusArray;

    private byte totalBytes;

    private boolean[] booleanArray;

    private byte maxCount;

    private byte[] byteArray;

    private byte defaultValue;

    /**
     * b is the try limit and kind is the maximum reference length. A value of zero or less for
     * either raises error 1.
     */
    public OwnerPin(byte b, byte kind) throws ErrorCodeException {

        if (b <= 0 || kind <= 0) {
            ErrorCodeException.throwError((short) 1);
        }
        byteArray = new byte[kind];
        totalBytes = kind;
        maxCount = kind;
        defaultValue = b;
        statusArray = new byte[(short) 1];
        resetStatus();
        booleanArray = CryptoHub.newBooleanArray((short) 1, (byte) 1);
        setReady(false);
    }

    private void decrementStatus() {
        ArrayOps.fill(statusArray, (short) 0, (short) 1,
                (byte) ((statusArray[0]) - (TRUE_VALUE)));
    }

    private void resetStatus() {
        ArrayOps.fill(statusArray, (short) 0, (short) 1, defaultValue);
    }

    /**
     * A length above maxCount raises error 1. Any earlier validation is cancelled.
     */
    public void write(byte[] src, short srcOffset, byte count) throws ErrorCodeException {

        if (count > maxCount) {
            ErrorCodeException.throwError((short) 1);
        }

        ArrayOps.copy(src, srcOffset, byteArray, (short) 0, (short) (count));
        totalBytes = count;
        statusArray[0] = defaultValue;

        setReady(false);
    }

    @Override
    public void clearIfReady() {
        if (available()) {
            resetBuffer();
        }
    }

    public boolean isReady() {
        return booleanArray[0];
    }

    public void setReady(boolean ready) {
        booleanArray[0] = ready;
    }

    @Override
    public boolean clear(byte[] src, short srcOffset, byte count) throws ArrayIndexOutOfBoundsException,
            NullPointerException {

        setReady(false);

        boolean skipComparison = false;

        // With a limit of 3, three wrong tries move the counter 3→2→1→0. A fourth try returns
        // false without decrementing or comparing. The counter is decremented before the
        // comparison, and a match refills it.
        if (getStatus() == DEFAULT_VALUE) {
            skipComparison = true;
        } else {
            decrementStatus();
        }

        if ((count > 0) && ((count != totalBytes) || skipComparison)) {
            return false;
        }

        if ((ArrayOps.compare(src, srcOffset, byteArray, (short) 0,
                (short) (count)) == 0)
                && (count == totalBytes)) {

            setReady(true);
            resetStatus();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean available() {
        return isReady();
    }

    public void resetBuffer() {

        resetStatus();
        setReady(false);
    }

    @Override
    public byte getStatus() {
        return statusArray[0];
    }

}
