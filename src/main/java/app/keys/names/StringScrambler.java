package app.keys.names;

import app.ble.StringCodec;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class StringScrambler {
    private StringScrambler() {
    }

    public static String decode(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decodeShort(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String scramble2(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String unscramble(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String unscrambleShort(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String decode(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String scramble(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String scramble3(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String unscramble(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }

    public static String unscrambleExtended(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }
}
