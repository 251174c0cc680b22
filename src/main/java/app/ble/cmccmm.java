package app.ble;

/** Another name for StringCodec's transforms: three arguments are decodeShort, four are decode. */
public final class cmccmm {
    private cmccmm() {
    }

    public static String b0426Ц0426ЦЦ0426Ц(String s, char key, char index) {
        return StringCodec.decodeShort(s, key, index);
    }

    public static String b042604260426ЦЦ0426Ц(String s, char key1, char key2, char index) {
        return StringCodec.decode(s, key1, key2, index);
    }
}
