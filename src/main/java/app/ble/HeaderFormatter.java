package app.ble;

public class HeaderFormatter {

    private HeaderFormatter() {}

    public static String formatHeader(String scheme, String resource, String version) {
        return String.format(StringCodec.decode("\u0003R\u000fFPGTTOU\\\\\u0019\u0010_\u001cQ^]^SaXh5[]oc^aFb<%t", 'Ý', '~', '\u0003'), scheme, resource, version);
    }

    public static String formatFooter(String scheme, String resource, String version) {
        return String.format(StringCodec.decode("xF\u00016>3><59><vk9s'2/.!-\"0z\u001f\u001f/!\u001a\u001b}\u0018oV\u0024", 'F', '\u0099', '\u0001'), scheme, resource, version);
    }

    public static String formatWithOptional(String userinfo, String host, String port, String path) {
        return String.format(StringCodec.decodeShort("", 'é', '\u0000'),
                userinfo,
                host,
                port != null ? StringCodec.decodeShort("", '+', '\u0002')+port : "",
                path
        );
    }

    public static String formatWithOptionalAlt(String userinfo, String host, String port, String path) {
        return String.format(StringCodec.decode("\u001bj'^h_llgmtt1(w4ivuvkyp\u00013\u0003Ouw\n}x{`|V?\u000f", '\r', '\u0017', '\u0000'),
                userinfo,
                host,
                port != null ? StringCodec.decode("n", '\u0094', 'Ô', '\u0000')+port : "",
                path
        );
    }

    public static String formatPair(String a, String b) {
        return String.format(StringCodec.decode("", ')', '\u0016', '\u0000'),a,b);
    }

    public static String formatTriple(String a, String b, String c) {
        return String.format(StringCodec.decodeShort("\u0004S\u0010GQHUUPV]]\u001a\u0011`\u001d_b`bXfi_\\k8^`rfadIe?(w", 't', '\u0005'),a,b,c);
    }

    public static String formatKeyValue(String key, String value) {
        return String.format(StringCodec.decodeShort("", '?', '\u0004'), key, value);
    }

}
