package app.ble;

/** A DES or AES key of the card runtime. */
public interface SymmetricKey extends SecretKey {
}
