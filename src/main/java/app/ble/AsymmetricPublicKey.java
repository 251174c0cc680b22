package app.ble;

/** A public key of the card runtime. */
public interface AsymmetricPublicKey extends Key {
}
