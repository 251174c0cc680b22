/*
 * Declares buffer-oriented operations that read from or write to caller byte arrays, using short
 * offsets and lengths, plus calls to set a limit, set an offset, configure and read a status.
 * Because the values are shorts, positions and sizes passed through them cannot exceed 32767.
 */
package app.ble;

public interface EcKey {

    void setLimit(
            final short n)
            throws ApduException;

    short readShort(
            final byte[] arr,
            final short off)
            throws ApduException;

    /**
     * setOffset is the only method here that declares no ApduException. Its implementations
     * therefore cannot report failure through that checked exception.
     */
    void setOffset(
            final short n);

    short parseShort(
            final byte[] src,
            final short n)
            throws ApduException;

    void writeBytes(
            final byte[] src,
            final short n,
            final short n2)
            throws ApduException;

    short getStatus()
            throws ApduException;

    void writeChunk(
            final byte[] resp,
            final short lengthOff,
            final short respLen)
            throws ApduException;

    short readLength(
            final byte[] resp,
            final short respLen)
            throws ApduException;

    void writeBuffer(
            final byte[] arr,
            final short respOff,
            final short off)
            throws ApduException;

    short readWord(
            final byte[] arr,
            final short off)
            throws ApduException;

    void writeRecord(
            final byte[] var,
            final short varLen,
            final short totalLen)
            throws ApduException;

    void writeFrame(
            final byte[] dec,
            final short decOff,
            final short decLength)
            throws ApduException;

    short readFrame(
            final byte[] vkEnc,
            final short len)
            throws ApduException;

    /**
     * All three configuration values are passed as shorts.
     */
    void configure(
            final short fallbackMode,
            final short cfgMode,
            final short cfgId)
            throws ApduException;
}
