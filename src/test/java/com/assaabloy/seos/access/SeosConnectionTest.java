package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.ble.ApduBatch;
import app.ble.CommandResultUtil;
import app.ble.SecureElementConnections;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** Seos sessions with the stand-in applet of the software secure element. */
public class SeosConnectionTest {

    private static final Oid ADF = new Oid(HexUtils.toBytes("2B0601040181E438010102011801010202"));

    /** A key server script: the administrator selects (creates) the key's ADF and puts its OTP counter and value. */
    private static final List<String> SCRIPT = Arrays.asList(
            "80A5080013" + HexUtils.toHex(ADF.tlvEncode()),
            "00DB3FFF10" + "DF210400000007" + "DF2006313233343536");

    private static SecureElementConnection openSelected() throws IOException {
        SecureElementConnection se = SecureElementConnections.createConnection();
        se.open();
        se.select(SeosConstants.getSeosAppletAid());
        return se;
    }

    private static SessionParameters parameters(Select selection, PrivacyKeyset keyset) {
        return new SessionParameters.Builder().setSelection(selection).setPrivacyKeyset(keyset).build();
    }

    private static SessionParameters adfParameters() {
        return parameters(Select.extendedSelectAdf(ADF), new DisabledPrivacyKeyset(KeyNumber.KEY_0));
    }

    /** The connection, keeping the applet's GENERAL AUTHENTICATE answers, or answering with the kept ones. */
    private static SecureElementConnection replaying(SecureElementConnection se, Map<Byte, ApduResult> kept, boolean replay) {
        return (SecureElementConnection) Proxy.newProxyInstance(SeosConnectionTest.class.getClassLoader(),
                new Class<?>[] {SecureElementConnection.class}, (proxy, method, args) -> {
                    ApduCommand command = (ApduCommand) args[0];
                    boolean authenticate = command.getHeader()[1] == (byte) 0x87;
                    if (authenticate && replay) {
                        return kept.get(command.getData()[2]);
                    }
                    ApduResult result = se.send(command);
                    if (authenticate) {
                        kept.put(command.getData()[2], result);
                    }
                    return result;
                });
    }

    @Before
    public void emptyVault() {
        SecureElementConnections.createConnection().removeVault();
    }

    @Test
    public void objectsPutByAKeyServerScriptAreReadInAuthenticatedSessionsOfEachConnection() throws Exception {
        SecureElementConnection first = openSelected();
        for (ApduResult result : new SeosOfflineScriptExecutor(first).execute(ApduBatch.fromHexStrings(SCRIPT).getCommands())) {
            assertEquals("9000", result.status().toHexString());
        }
        Session session = new SeosConnection(first).establishSession(adfParameters());
        assertArrayEquals(ADF.tlvEncode(), session.selectionResult().data());

        CommandResult<OtpCounter> counter = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
        assertEquals(CommandResult.Status.SUCCESS, counter.status());
        assertEquals(7L, counter.responseData().counter());
        CommandResultUtil.checkResult(counter, "OTP");

        CommandResult<DataObject> missing = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0xFF01))));
        assertEquals(CommandResult.Status.FAILED, missing.status());
        assertEquals("6A88", missing.statusWord().toHexString());
        assertFalse(missing.hasResponseData());
        assertThrows(SecureElementException.class, () -> CommandResultUtil.checkResult(missing, "OTP"));
        session.close();
        assertThrows(IllegalStateException.class, () -> session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)));
        first.close();

        SecureElementConnection second = openSelected();
        Session again = new SeosConnection(second).establishSession(adfParameters());
        assertEquals("123456", again.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)).responseData().formatted());
        again.close();
        second.close();
    }

    @Test
    public void sessionIsRefusedOnOtherKeysAReplayedAnswerOrAnUnknownAdf() throws Exception {
        SecureElementConnection se = openSelected();
        SymmetricKeyPair other = new SymmetricKeyPair(
                new SymmetricKeyBc(EncryptionAlgorithm.AES_128, new byte[16]),
                new SymmetricKeyBc(EncryptionAlgorithm.AES_128, new byte[16]));
        SessionException otherKeys = assertThrows(SessionException.class, () -> new SeosConnection(se)
                .establishSession(parameters(Select.selectEmptySeos(), new PrivacyKeyset((byte) 0x01, other) { })));
        assertEquals("Mutual authentication failed: 6982", otherKeys.getMessage());

        // the applet's answers to one authentication, replayed to the next: the host's new challenge is not echoed
        Map<Byte, ApduResult> kept = new HashMap<>();
        SessionParameters global = parameters(Select.selectEmptySeos(), new GenesisPrivacyKeyset());
        new SeosConnection(replaying(se, kept, false)).establishSession(global);
        SessionException replayed = assertThrows(SessionException.class,
                () -> new SeosConnection(replaying(se, kept, true)).establishSession(global));
        assertEquals("Cryptogram data validation failed: R.IFD", replayed.getCause().getMessage());

        SessionException notSelected = assertThrows(SessionException.class,
                () -> new SeosConnection(se).establishSession(adfParameters()));
        assertEquals("Selection failed: 6A82", notSelected.getMessage());
        se.close();
    }
}
