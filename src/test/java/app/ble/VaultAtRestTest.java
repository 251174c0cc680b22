package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import keyserver.KeyServerStandIn;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vault kept encrypted in the app's preferences, read back after a restart; what a failed decrypt does. */
@RunWith(RobolectricTestRunner.class)
public class VaultAtRestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("soft-se", Context.MODE_PRIVATE);

    @Test
    public void theVaultIsStoredEncryptedAndReadBackAfterARestart() throws Exception {
        KeyVaultTest.issueKey(KeyVaultTest.start(app));
        String stored = prefs.getString(StateStore.VAULT, null);
        assertFalse(new String(org.bouncycastle.util.encoders.Base64.decode(stored.split(":")[1]), StandardCharsets.ISO_8859_1)
                .contains(new String(Hex.decode(KeyVaultTest.OID), StandardCharsets.ISO_8859_1)));

        // the app restarts: a new start reads the vault back from the preferences
        assertEquals(1, KeyVaultTest.start(app).listMobileKeys().size());
    }

    @Test
    public void anUndecryptableVaultIsErasedWhenSetupOrUpdateMeetsIt() throws Exception {
        KeyServerStandIn server = new KeyServerStandIn();
        MobileKeysImpl keys = KeyVaultTest.start(app, new SeosEnvironment(server.url(), server.url(), "Stand-in"));
        KeyVaultTest.issueKey(keys);
        for (int i = 0; i < 2; i++) {
            String[] stored = prefs.getString(StateStore.VAULT, null).split(":");
            prefs.edit().putString(StateStore.VAULT, stored[0] + ":" + stored[1].substring(24)).commit(); // 18 bytes cut
            server.queueScript("c" + i, "ISSUE", Arrays.asList(ServerSyncTest.put(0x0600, KeyVaultTest.OID)));
            ServerSyncTest.Outcome failed = new ServerSyncTest.Outcome();
            if (i == 0) {
                keys.endpointSetup(failed, "4QXR-TT2K");
            } else {
                keys.endpointUpdate(failed);
            }
            assertEquals(MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failed.await().failure.getErrorCode());
            assertTrue(keys.listMobileKeys().isEmpty());
            assertTrue(KeyVaultTest.start(app).listMobileKeys().isEmpty());
        }
        assertTrue(server.acknowledgements().isEmpty());
        ServerSyncTest.Outcome setup = new ServerSyncTest.Outcome();
        keys.endpointSetup(setup, "4QXR-TT2K"); // the ISSUE left queued by the failed update
        assertNull(setup.await().failure);
        assertEquals(1, keys.listMobileKeys().size());
        server.stop();
    }
}
