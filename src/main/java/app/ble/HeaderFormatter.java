package app.ble;

public class HeaderFormatter {

    private HeaderFormatter() {}

    public static String formatHeader(String scheme, String resource, String version) {
        return String.format(StringCodec.decode("", 'Ý', '~', '\u0003'), scheme, resource, version);
    }

    public static String formatFooter(String scheme, String resource, String version) {
        return String.format(StringCodec.decode("", 'F', '\u0099', '\u0001'), scheme, resource, version);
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
        return String.format(StringCodec.decode("", '\r', '\u0017', '\u0000'),
                userinfo,
                host,
                port != null ? StringCodec.decode("", '\u0094', 'Ô', '\u0000')+port : "",
                path
        );
    }

    public static String formatPair(String a, String b) {
        return String.format(StringCodec.decode("", ')', '\u0016', '\u0000'),a,b);
    }

    public static String formatTriple(String a, String b, String c) {
        return String.format(StringCodec.decodeShort("", 't', '\u0005'),a,b,c);
    }

    public static String formatKeyValue(String key, String value) {
        return String.format(StringCodec.decodeShort("", '?', '\u0004'), key, value);
    }

}
