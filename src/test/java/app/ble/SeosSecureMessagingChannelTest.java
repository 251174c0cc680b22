package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import org.junit.Test;

public class SeosSecureMessagingChannelTest {

    private static final SessionRandoms RANDOMS = new SessionRandoms(
            HexUtils.toBytes("0102030405060708"), HexUtils.toBytes("1112131415161718"),
            HexUtils.toBytes("2122232425262728292A2B2C2D2E2F20"), HexUtils.toBytes("3132333435363738393A3B3C3D3E3F30"));
    private static final SymmetricKeyPair KEYS = new SymmetricKeyPair(
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("000102030405060708090A0B0C0D0E0F")),
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("101112131415161718191A1B1C1D1E1F")));
    private static final ApduCommand GET_DATA = ApduCommand.parseHexString("0CCB3FFF");

    /** The card's end: checks the command MAC, decrypts, answers with data, SW and MAC. */
    private static byte[] cardAnswers(SecureMessagingChannel card, TagList command, byte[] answer, StatusWord sw) {
        MacUtil.verifyMac(card.computeCommandMac(GET_DATA.getHeader(), command.toBytesWithoutMac()),
                command.findTag(TagList.TagType.MAC).getData());
        assertArrayEquals(HexUtils.toBytes("5C02DF21"), card.decrypt(command.findTag(TagList.TagType.CRYPTOGRAM).getData()));
        TagList response = new TagList(new TlvElement(TagList.TagType.CRYPTOGRAM, card.encrypt(answer)),
                new TlvElement(TagList.TagType.STATUS_WORD, sw.toBytes()));
        response.addTag(new TlvElement(TagList.TagType.MAC, card.computeResponseMac(response.toBytes())));
        return response.toBytes();
    }

    @Test
    public void whatOneEndWrapsTheOtherUnwrapsOverSeveralCommands() {
        SecureMessagingChannel host = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, RANDOMS);
        SecureMessagingChannel card = SecureMessagingChannelFactory.fromEstablishment(host.getEstablishmentResult());
        for (int i = 0; i < 3; i++) {
            TagList command = host.buildCommand(GET_DATA, HexUtils.toBytes("5C02DF21"), (byte) 0);
            byte[] answer = HexUtils.toBytes("DF210400000" + i);
            TagList response = TagList.fromBytes(cardAnswers(card, command, answer, StatusWord.NO_ERROR));
            host.onStatus(response, StatusWord.NO_ERROR);
            assertArrayEquals(answer, host.decrypt(response.findTag(TagList.TagType.CRYPTOGRAM).getData()));
        }
    }

    @Test
    public void responsesWithAWrongMacOrStatusWordAreRefused() {
        SecureMessagingChannel host = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_1, RANDOMS);
        SecureMessagingChannel card = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_1, RANDOMS);
        byte[] response = cardAnswers(card, host.buildCommand(GET_DATA, HexUtils.toBytes("5C02DF21"), null),
                new byte[] {1}, StatusWord.NO_ERROR);
        response[response.length - 1] ^= 1;
        assertThrows(SeosException.class, () -> host.onStatus(TagList.fromBytes(response), StatusWord.NO_ERROR));

        host.reset();
        card.reset();
        byte[] fileNotFound = cardAnswers(card, host.buildCommand(GET_DATA, HexUtils.toBytes("5C02DF21"), null),
                new byte[] {1}, StatusWord.FILE_NOT_FOUND);
        SeosException e = assertThrows(SeosException.class,
                () -> host.onStatus(TagList.fromBytes(fileNotFound), StatusWord.NO_ERROR));
        assertEquals("Secured status word does not match plain SW, secured: 6A82, plain: 9000", e.getMessage());
    }

    @Test
    public void keysDerivedFromOtherRandomsDoNotVerify() {
        SecureMessagingChannel host = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, RANDOMS);
        SecureMessagingChannel other = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                new SessionRandoms(RANDOMS.getRandomIcc(), RANDOMS.getRandomIfd(), RANDOMS.getRandomHost(), RANDOMS.getRandomDevice()));
        TagList command = host.buildCommand(GET_DATA, HexUtils.toBytes("5C02DF21"), null);
        assertThrows(SeosException.class, () -> cardAnswers(other, command, new byte[] {1}, StatusWord.NO_ERROR));
        assertThrows(SeosException.class, () -> new SessionRandoms(new byte[8], new byte[8], new byte[0], new byte[16]));
    }

    @Test
    public void authCryptogramIsCheckedAgainstBothChallenges() {
        byte[] rndIcc = SeosCryptogram.nonce8(false);
        byte[] rndIfd = SeosCryptogram.nonce8(true);
        byte[] kIcc = SeosCryptogram.nonce16(false);
        byte[] template = SeosCryptogram.buildAuthCryptogram(KEYS, rndIcc, rndIfd, kIcc).toBytes();

        byte[] decrypted = SeosCryptogram.authenticateResponse(template, KEYS, rndIcc, rndIfd);
        assertArrayEquals(kIcc, Arrays.copyOfRange(decrypted, 16, 32));
        SeosException wrong = assertThrows(SeosException.class,
                () -> SeosCryptogram.authenticateResponse(template, KEYS, rndIcc, rndIcc));
        assertEquals("Cryptogram data validation failed: R.IFD", wrong.getMessage());

        template[template.length - 1] ^= 1;
        assertThrows(SeosException.class, () -> SeosCryptogram.authenticateResponse(template, KEYS, rndIcc, rndIfd));
        assertThrows(SeosException.class,
                () -> SeosCryptogram.decryptResponse(new ResponseTemplate(ResponseTemplate.TAG_81, rndIcc).toBytes(), KEYS));
    }

    @Test
    public void challengeCounterCryptogramTellsAStaleCounterFromAWrongValue() {
        byte[] cryptogram = SessionKeys.deriveKeys(KEYS, (short) 7).getPrefix();
        assertEquals(8, cryptogram.length);
        SeosCryptogram.checkChallengeCounter(KEYS, cryptogram, (short) 7, "R.ICC");

        assertThrows(InvalidCounterException.class,
                () -> SeosCryptogram.checkChallengeCounter(KEYS, cryptogram, (short) 6, "R.ICC"));
        cryptogram[7] ^= 1;
        assertThrows(SeosException.class, () -> SeosCryptogram.checkChallengeCounter(KEYS, cryptogram, (short) 7, "R.ICC"));
    }
}
