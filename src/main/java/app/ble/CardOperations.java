package app.ble;

/** Base of {@link CipherInterface}. */
public interface CardOperations {
}
