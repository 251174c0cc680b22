/*
 * Declares short-level and byte-level operations over caller-supplied byte arrays and short
 * values, plus status, version, counter and length getters, a mode setter and a reset. It builds
 * on CardOperations, so a single implementing object serves both sets of calls.
 */
package app.ble;

/**
 * Because this extends CardOperations, any implementer must also supply every method declared
 * there.
 */
public interface CipherInterface extends CardOperations {
    byte byteAtOffset(byte[] array, short offset);
    short decodeShortFromBuffer(byte[] array, short offset, short start, short end, short shift);
    short combineShorts(short a, short b);
    void writeShortsToBuffer(short src, short dst, short offset, byte[] buf, short len);
    byte computeByteFromShorts(short a, short b, short shift, short mask, short result);
    void fillBuffer(byte[] array, short value);
    short mixShorts(short a, short b, short shift, short seed);
    void reset();
    /**
     * processBlock and verifyBlock share one shape: an input short, a key short, a destination
     * array with an offset, and a length. Each returns a short.
     */
    short processBlock(short input, short key, byte[] dst, short dstOff, short len);
    short scaleShort(short value, short shift, byte factor);
    short getStatus();
    byte lookupByte(short index, short base);
    void updateState(short src, short dst);
    short readShortFromBuffer(byte[] array, short offset, short start, short end);
    short subtractShorts(short a, short b);
    short getVersion();
    short verifyBlock(short input, short key, byte[] dst, short dstOff, short len);
    short compareShorts(short a, short b);
    void setShortRange(short offset, short start, short count);
    byte deriveByte(short value, short offset, short shift, short result);
    short deriveShort(short a, short b, short shift);
    short getCounter();
    void setMode(short flags);
    short addShortsChecked(short a, short b);
    short computeChecksum(short a, short b, short offset, short len, short result);
    short getLength();
    short reduceShorts(short a, short b, short start, short step);
    short maxShort(short a, short b);
    byte extractByte(byte[] array, short offset, short start, short end, short step);
    void applyTransform(short a, short b, short shift, short offset, short len, short step);
}
