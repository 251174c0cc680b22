package app.ble;

/** A PIN of the card runtime. */
public interface Pin {

    void clearIfReady();

    boolean clear(byte[] src, short srcOffset, byte count);

    boolean available();

    byte getStatus();
}
