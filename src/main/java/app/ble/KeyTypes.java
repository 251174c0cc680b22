package app.ble;

/** The kinds of keystore entry that a KeyEntry names. */
public final class KeyTypes {
    private KeyTypes() {
    }

    public enum Kind {
        /** A secret (AES) key: the only kind that the key storage makes. */
        SECRET;

        /** The kind whose toString() is the given text. */
        public static Kind parse(String text) {
            return valueOf(text);
        }
    }
}
