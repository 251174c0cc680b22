package app.text;

import app.ble.StringCodec;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class TextScrambler {
    private TextScrambler() {
    }

    public static String scramble(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }
}
