package app.ble;

/**
 * Transforms a byte array.
 */
public interface BlockTransform {

    /**
     * @param dataChunk to be transformed
     * @return transformed byte array
     */
    byte[] transform(byte[] dataChunk);

}
