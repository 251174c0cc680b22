package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import org.junit.Test;

public class SeosApduTest {

    @Test
    public void authTemplateWithANestedDataTemplateIsParsed() {
        ResponseTemplate template = ResponseTemplate.parse(
                HexUtils.toBytes("7C 0E E0 06 80 01 AA 83 01 BB 81 02 01 02 90 00"));
        assertArrayEquals(new byte[] {(byte) 0xAA}, template.getValue(ResponseTemplate.TAG_80));
        assertArrayEquals(new byte[] {(byte) 0xBB}, template.getValue(ResponseTemplate.TAG_83));
        assertArrayEquals(new byte[] {1, 2}, template.getValue(ResponseTemplate.TAG_81));
        assertTrue(template.containsTag(ResponseTemplate.DATA_TEMPLATE_TAG));
        assertTrue(template.containsTag(ResponseTemplate.TAG_90));
        assertNull(template.getValue(ResponseTemplate.TAG_82));

        ResponseTemplate again = ResponseTemplate.parse(template.toBytes());
        assertArrayEquals(new byte[] {1, 2}, again.getValue(ResponseTemplate.TAG_81));
        assertThrows(IllegalArgumentException.class, () -> ResponseTemplate.parse(HexUtils.toBytes("6F03810100")));
        assertThrows(RuntimeException.class, () -> ResponseTemplate.parse(HexUtils.toBytes("7C0581")));
    }

    @Test
    public void tlvReaderHandlesTwoByteTagsLongLengthsOidsAndCutData() throws IOException {
        byte[] value = new byte[200];
        byte[] bytes = new com.assaabloy.seos.access.internal.util.FluentOutputStream()
                .write(HexUtils.toBytes("FF0103020101")).write(HexUtils.toBytes("06032B0601"))
                .write((byte) 0x53).writeLength(200).write(value).toByteArray();
        SeosInputStream in = new SeosInputStream(bytes);
        SeosObject version = in.readObject();
        assertEquals(new SeosTag(0xFF01), version.seosTag());
        assertArrayEquals(HexUtils.toBytes("020101"), version.seosData());
        SeosObject oid = in.readObject();
        assertTrue(oid instanceof Oid);
        assertArrayEquals(HexUtils.toBytes("06032B0601"), ((Oid) oid).tlvEncode());
        assertEquals(200, in.readObject().seosData().length);
        assertNull(in.readObject());
        assertThrows(IOException.class, () -> new SeosInputStream(HexUtils.toBytes("5304AABB")).readObject());
    }

    @Test
    public void tagListKeepsKnownTagsAndDropsTheMacForItsBody() {
        TagList list = TagList.fromBytes(HexUtils.toBytes("8502AABB 970100 C00101 99029000 8E080102030405060708"));
        assertEquals("{CRYPTOGRAM AABB, LENGTH_EXPECTED 00, STATUS_WORD 9000, MAC 0102030405060708}", list.toString());
        assertArrayEquals(HexUtils.toBytes("8502AABB97010099029000"), list.toBytesWithoutMac());
        assertNull(list.findTag(TagList.TagType.ALGORITHM_INFO));
        assertThrows(RuntimeException.class, () -> TagList.fromBytes(HexUtils.toBytes("8505AA")));
    }

    @Test
    public void commandApdusParseInAllFourCases() {
        ApduCommand select = ApduCommand.parse(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
        assertTrue(select.isSelectAid());
        assertArrayEquals(SeosConstants.getSeosAppletAid(), select.getData());
        assertEquals(Byte.valueOf((byte) 0), select.getLe());
        assertEquals("00A404000AA000000440000101000100", select.toHexString());

        ApduCommand headerOnly = ApduCommand.parseHexString("1C870001");
        assertTrue(headerOnly.usesSecureMessaging() && headerOnly.isChained());
        assertNull(headerOnly.getLe());
        assertEquals("80870001", HexUtils.toHex(ApduCommand.parseHexString("8C870001").copyWithoutData(false, false).getHeader()));
        assertEquals("00C0000010", ApduCommand.parseHexString("00C0000010").toHexString());
        assertEquals("80E400000306012B", SeosApduFactory.removeApplicationCommand(new Oid(new byte[] {0x2B})).toHexString());
        assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString("00A4040005A000"));
        assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString("00A4"));
    }

    @Test
    public void responseStatusDrivesGetResponse() {
        ApduResult more = new ApduResult(HexUtils.toBytes("AABB6110"));
        assertTrue(more.isMoreDataStatus() && more.isValidStatus() && more.hasData());
        assertEquals("00C0000010", SeosApduFactory.getResponseCommand(more.status()).toHexString());
        ApduResult notFound = new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        assertFalse(notFound.isValidStatus() || notFound.hasData());
        assertEquals(StatusWord.FILE_NOT_FOUND, StatusWord.parse(HexUtils.toBytes("6A82")));
        assertEquals("AABB6110", more.toHexString());
    }

    @Test
    public void apdusAreDescribedForTheLog() {
        // The labels are empty literals in the first commit: what remains is the values.
        byte[] aid = SeosConstants.getSeosAppletAid();
        assertEquals(HexUtils.toHex(aid), ApduFormatter.describeApduBytes(SeosApduFactory.selectAidCommand(aid).toBytes()));
        byte[] selectAdf = SeosApduFactory.selectAdfCommand((byte) 0, new byte[][] {{0x2B, 0x06}, {0x2A}}).toBytes();
        assertEquals("1.3.6" + "1.2", ApduFormatter.describeApduBytes(selectAdf));
        assertTrue(ApduFormatter.describeApduBytes(new byte[] {0x00, 0x01}).endsWith("0001"));
        assertEquals("9000", ApduFormatter.describeResponseBytes(HexUtils.toBytes("01029000")));
        assertTrue(ApduFormatter.describeResponseBytes(new byte[] {0x01}).endsWith("01"));
    }
}
