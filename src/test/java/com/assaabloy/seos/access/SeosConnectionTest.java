package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.ble.CommandResultUtil;
import app.ble.KeyBlob;
import app.ble.MacUtil;
import app.ble.SecureSession2;
import app.ble.SeosCryptogram;
import app.ble.SessionFactory2;
import app.ble.SessionRandoms;
import app.ble.TagList;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import org.junit.Test;

public class SeosConnectionTest {

    private static final Oid ADF = new Oid(HexUtils.toBytes("2B0601040181E438010102011801010202"));

    /** The applet's end of a session: GENERAL AUTHENTICATE and GET DATA under secure messaging. */
    private static final class Applet implements Function<ApduCommand, ApduResult> {
        private final SymmetricKeyPair keys;
        private final Map<String, byte[]> objects = new HashMap<>();
        private byte[] randomIcc;
        private SecureSession2 channel;
        private byte echoFlip;

        Applet(SymmetricKeyPair keys) {
            this.keys = keys;
            objects.put("DF21", HexUtils.toBytes("DF210400000007"));
            objects.put("DF20", HexUtils.toBytes("DF2006313233343536"));
        }

        @Override
        public ApduResult apply(ApduCommand command) {
            byte[] data = command.getData();
            switch (command.getHeader()[1]) {
                case (byte) 0xA5:
                    return answer(data, StatusWord.NO_ERROR);
                case (byte) 0x87:
                    if (data[2] == (byte) 0x81) {
                        randomIcc = SeosCryptogram.nonce8(false);
                        return answer(HexUtils.toBytes("7C0A8108" + HexUtils.toHex(randomIcc)), StatusWord.NO_ERROR);
                    }
                    byte[] host;
                    try {
                        host = SeosCryptogram.decryptResponse(data, keys);
                    } catch (SeosException e) {
                        return new ApduResult(HexUtils.toBytes("6982"));
                    }
                    host[0] ^= echoFlip;
                    byte[] keyIcc = SeosCryptogram.nonce16(false);
                    channel = SessionFactory2.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                            new SessionRandoms(Arrays.copyOf(host, 8), randomIcc, Arrays.copyOfRange(host, 16, 32), keyIcc));
                    return answer(SeosCryptogram.buildAuthCryptogram(keys, randomIcc, Arrays.copyOf(host, 8), keyIcc).toBytes(),
                            StatusWord.NO_ERROR);
                default:
                    TagList list = TagList.fromBytes(data);
                    MacUtil.verifyMac(channel.computeMac(command.getHeader(), list.toBytesWithoutMac()),
                            list.findTag(TagList.TagType.MAC).getData());
                    byte[] tagList = channel.encryptKey(list.findTag(TagList.TagType.CRYPTOGRAM).getData());
                    byte[] object = objects.get(HexUtils.toHex(Arrays.copyOfRange(tagList, 2, tagList.length)));
                    if (object == null) {
                        return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
                    }
                    TagList response = new TagList(new KeyBlob(TagList.TagType.CRYPTOGRAM, channel.unwrapData(object)),
                            new KeyBlob(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes()));
                    response.addTag(new KeyBlob(TagList.TagType.MAC, channel.wrapData(response.toBytes())));
                    return answer(response.toBytes(), StatusWord.NO_ERROR);
            }
        }

        private static ApduResult answer(byte[] data, StatusWord sw) {
            return new ApduResult(new FluentOutputStream().write(data).write(sw.toBytes()).toByteArray());
        }
    }

    private static SecureElementConnection connection(Function<ApduCommand, ApduResult> applet) {
        return (SecureElementConnection) Proxy.newProxyInstance(SeosConnectionTest.class.getClassLoader(),
                new Class<?>[] {SecureElementConnection.class}, (proxy, method, args) -> applet.apply((ApduCommand) args[0]));
    }

    private static SessionParameters adfParameters() {
        return new SessionParameters.Builder().setSelection(Select.extendedSelectAdf(ADF))
                .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0)).build();
    }

    @Test
    public void authenticatedSessionReadsTheKeysObjects() throws SessionException {
        Session session = new SeosConnection(connection(new Applet(new GenesisPrivacyKeyset().keys()))).establishSession(adfParameters());
        assertArrayEquals(ADF.tlvEncode(), session.selectionResult().data());

        CommandResult<?> counter = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
        assertEquals(CommandResult.Status.SUCCESS, counter.status());
        assertEquals(7L, ((com.assaabloy.seos.access.domain.OtpCounter) counter.responseData()).counter());
        assertEquals("123456", session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)).responseData().formatted());

        CommandResult<?> missing = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0xFF01))));
        assertEquals(CommandResult.Status.FAILED, missing.status());
        assertEquals(StatusWord.FILE_NOT_FOUND, missing.statusWord());
        assertFalse(missing.hasResponseData());
        assertThrows(SecureElementException.class, () -> CommandResultUtil.checkResult(missing, "OTP"));
        CommandResultUtil.checkResult(counter, "OTP");
        session.close();
        assertThrows(IllegalStateException.class, () -> session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)));
    }

    @Test
    public void sessionIsRefusedOnOtherKeysAWrongEchoOrAFailedSelection() {
        SymmetricKeyPair other = new SymmetricKeyPair(
                new SymmetricKeyBc(EncryptionAlgorithm.AES_128, new byte[16]),
                new SymmetricKeyBc(EncryptionAlgorithm.AES_128, new byte[16]));
        SessionException otherKeys = assertThrows(SessionException.class,
                () -> new SeosConnection(connection(new Applet(other))).establishSession(adfParameters()));
        assertEquals("Mutual authentication failed: 6982", otherKeys.getMessage());

        Applet replaying = new Applet(new GenesisPrivacyKeyset().keys());
        replaying.echoFlip = 1;
        SessionException wrongEcho = assertThrows(SessionException.class,
                () -> new SeosConnection(connection(replaying)).establishSession(adfParameters()));
        assertEquals("Cryptogram data validation failed: R.IFD", wrongEcho.getCause().getMessage());

        SessionException notSelected = assertThrows(SessionException.class,
                () -> new SeosConnection(connection(command -> new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes())))
                        .establishSession(adfParameters()));
        assertEquals("Selection failed: 6A82", notSelected.getMessage());
    }
}
