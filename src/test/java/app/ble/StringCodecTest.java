package app.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringCodecTest {

    @Test
    public void singleKeyTransformsGiveTheKnownValues() {
        assertEquals("bluetooth", StringCodec.decodeShort("CLTCQKJNA", '\u001f', '\u0002'));
        assertEquals("power", StringCodec.decodeShort("((1 .", (char) 55, (char) 4));
        assertEquals("start", StringCodec.decodeShort("EE1AB", '\u0017', '\u0001'));
        assertEquals("soft-se", StringCodec.decodeShort("liap*qd", '(', '\u0005'));
        assertEquals("A0000004400006010001", StringCodec.decodeShort("YIJKLMNSTQRST[VXXYZ\\", '\u0097', '\u0004'));
        assertEquals("Bluetooth LE not supported",
                StringCodec.decodeShort(",U]LZTSWJ\u0001,$}KKOyLMGFDFG75", (char) 138, (char) 1));
    }

    @Test
    public void dualKeyTransformGivesTheKnownValue() {
        assertEquals("bluetooth", StringCodec.decode(".9C4D@AG<", (char) 240, (char) 165, (char) 0));
    }

    @Test
    public void anUnknownTransformIndexGivesAnEmptyString() {
        assertEquals("", StringCodec.decodeShort("CLTCQKJNA", '\u001f', '\u0009'));
        assertEquals("", StringCodec.decode(".9C4D@AG<", (char) 240, (char) 165, (char) 7));
    }
}
