package app.ble;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decode2(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decodeShort(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decodeSimple(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decode(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decode3(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeKeyed(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeMasked(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeShifted(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String decodeWithKeys(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }
}
