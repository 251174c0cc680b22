package app.ble;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class StringCipher {
    private StringCipher() {
    }

    public static String decode(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String unmask(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decode(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeExtended(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeKeyed(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }
}
