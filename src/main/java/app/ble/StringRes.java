package app.ble;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class StringRes {
    private StringRes() {
    }

    public static String decodeKeyed(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }
}
