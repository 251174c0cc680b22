package app.ble;

/** Marks the BER-TLV helpers. */
public interface TlvCodec {
}
