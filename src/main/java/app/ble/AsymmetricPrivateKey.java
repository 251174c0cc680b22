package app.ble;

/** A private key of the card runtime. */
public interface AsymmetricPrivateKey extends Key {
}
