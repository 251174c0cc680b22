package app.ble;

/**
 * Encrypted bytes with the IV they were encrypted with and the alias of the key, where the storage names one.
 */
public class EncryptedData implements Record {

    private final byte[] bytes;
    private final byte[] iv;
    private final String alias;

    public EncryptedData(byte[] bytes, byte[] iv, String alias) {
        this.bytes = bytes;
        this.iv = iv;
        this.alias = alias;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getCiphertext() {
        return bytes;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }
}
