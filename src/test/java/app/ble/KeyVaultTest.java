package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.KeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;
import com.selbevia.origo.OrigoDeviceEnforcement;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.utils.OrigoMobileKeyUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import keystore.AndroidKeyStoreStandIn;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key vault through the SDK's start: keys written by a server script, listed, read and kept at rest. */
@RunWith(RobolectricTestRunner.class)
public class KeyVaultTest {

    static final String OID = "2b0601040181e43801010203";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A stand-in applet PUT DATA, as a key server script writes a key's objects (ADF 0 under 80xx). */
    static ApduCommand put(int tag, String hex) {
        return new ApduCommand((byte) 0x80, (byte) 0xDA, (byte) (tag >> 8), (byte) tag, Hex.decode(hex), null);
    }

    static MobileKeysImpl start(Application app) throws Exception {
        return start(app, null);
    }

    /** A new start of the SDK, with the key server environment the app names (or none). */
    static MobileKeysImpl start(Application app, com.assaabloy.mobilekeys.api.tsm.Environment environment) throws Exception {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        for (String name : Arrays.asList("initialized", "mobileKeys")) {
            Field field = MobileKeysApi.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(MobileKeysApi.getInstance(), name.equals("initialized") ? (Object) false : null);
        }
        OrigoMobileKeysApi.getInstance().initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("1.0").setEnvironment(environment).build(),
                new ScanConfiguration.Builder().build());
        return (MobileKeysImpl) MobileKeysApi.getInstance().getMobileKeys();
    }

    static void issueKey(MobileKeysImpl keys) {
        ApduBatch script = new ApduBatch();
        script.add(put(0x0600, OID));
        script.add(put(0x800F, "0a1b"));
        script.add(put(0x8010, "01"));
        script.add(put(0x8020, Hex.toHexString("123456".getBytes())));
        script.add(put(0x8021, "0102"));
        for (String response : keys.getSecureElementManager().runOfflineScript(script).getResponseApdus()) {
            assertEquals("9000", response);
        }
    }

    private MobileKeysImpl keys;

    @Before
    public void setUp() throws Exception {
        keys = start(app);
    }

    @Test
    public void listsTheKeysOfTheVaultWithTheirMetadata() throws Exception {
        assertEquals(Collections.emptyList(), keys.listMobileKeys());
        issueKey(keys);

        List<MobileKey> listed = keys.listMobileKeys();
        assertEquals(1, listed.size());
        assertEquals(OID.toUpperCase(), listed.get(0).getExternalId());
        assertArrayEquals(Hex.decode("0a1b"), listed.get(0).getAdditionalMetadata(0x0F));
        assertNull(listed.get(0).getAdditionalMetadata(0x0E));
        // the Origo helpers read them through the start
        assertEquals(Collections.singletonList("3dad47bab516180ee9f873ee4062444ef0508cce"),
                new OrigoMobileKeyUtil().getCredentialSerialNumberHashes());
        OrigoDeviceEnforcement enforcement = new OrigoDeviceEnforcement();
        enforcement.setDeviceEnforcement(listed);
        assertTrue(enforcement.isDeviceEnforcementEnabled());
    }

    @Test
    public void readsAKeysOneTimePassword() throws Exception {
        issueKey(keys);
        OtpReader otp = keys.otpReader(keys.listMobileKeys().get(0));
        assertEquals("123456", otp.readOtpValue());
        assertEquals(0x0102, otp.readOtpCounter());
    }

    @Test
    public void aReaderSessionTalksToTheVaultAndKeepsItBusy() throws Exception {
        issueKey(keys);
        ReaderSession session = keys.openReaderSession();
        ApduResult selected = session.process(new ApduCommand((byte) 0, (byte) 0xA4, (byte) 4, (byte) 0,
                SeosConstants.getSeosAppletAid(), null));
        assertEquals("9000", Hex.toHexString(selected.status().toBytes()));
        try {
            keys.listMobileKeys();
            fail("the vault is busy while a reader session is open");
        } catch (MobileKeysException e) {
            assertEquals(MobileKeysApiErrorCode.SDK_BUSY, e.getErrorCode());
        }
        session.close();
        assertFalse(session.isSessionOpen());
        assertEquals(1, keys.listMobileKeys().size());
    }

    @Test
    public void aKeyThatIsNotInTheVaultHasNoOneTimePassword() throws Exception {
        issueKey(keys);
        final MobileKey listed = keys.listMobileKeys().get(0);
        MobileKey gone = new MobileKey() {
            @Override
            public byte[] getAdditionalMetadata(int tag) {
                return null;
            }

            @Override
            public String getExternalId() {
                return "2B06010401";
            }

            @Override
            public KeyIdentifier getIdentifier() {
                return () -> new Oid(Hex.decode(getExternalId()));
            }
        };
        try {
            keys.otpReader(gone).readOtpValue();
            fail("a key that is gone has no one-time password");
        } catch (SessionException expected) {
        }
        // the failed session gave the vault back: it is not left busy
        assertEquals("123456", keys.otpReader(listed).readOtpValue());
    }
}
