package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

    private static MobileKeysApiErrorCode codeOf(MobileKeysImpl keys) {
        try {
            keys.listMobileKeys();
            fail("the vault must not open");
            return null;
        } catch (MobileKeysException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void theVaultIsStoredEncryptedAndReadBackAfterARestart() throws Exception {
        KeyVaultTest.issueKey(KeyVaultTest.start(app));
        String stored = prefs.getString(StateStore.VAULT, null);
        assertFalse(new String(org.bouncycastle.util.encoders.Base64.decode(stored.split(":")[2]), StandardCharsets.ISO_8859_1)
                .contains(new String(Hex.decode(KeyVaultTest.OID), StandardCharsets.ISO_8859_1)));

        // the app restarts: a new start reads the vault back from the preferences
        assertEquals(1, KeyVaultTest.start(app).listMobileKeys().size());
    }

    @Test
    public void anUndecryptableVaultFailsAndIsErasedAsTheTreeDoes() throws Exception {
        KeyVaultTest.issueKey(KeyVaultTest.start(app));
        MobileKeysImpl keys = KeyVaultTest.start(app);
        String stored = prefs.getString(StateStore.VAULT, null);
        prefs.edit().putString(StateStore.VAULT, stored.substring(0, stored.lastIndexOf(':')) + ":512").commit(); // corrupt
        assertEquals(MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED, codeOf(keys));

        final List<MobileKeysException> failures = new ArrayList<>();
        MobileKeysCallback callback = new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
                failures.add(exception);
            }
        };
        new ChannelCloser(new DecryptFailureSessionFactory(callback, keys.getSecureElementManager()).createChannel()).run();
        assertEquals(MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failures.get(0).getErrorCode());
        assertFalse(prefs.contains(StateStore.VAULT));
        assertTrue(keys.listMobileKeys().isEmpty());
    }

    @Test
    public void theLegacyStorageUsesTheDeviceKey() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        StateStore store = new StateStore(new LegacySecureKeyStorage(new DeviceInfo(app)), prefs, null);
        store.commitData(new byte[][] {"bank 0".getBytes(StandardCharsets.US_ASCII)});
        assertEquals("bank 0", new String(store.getState().getBlocks()[0], StandardCharsets.US_ASCII));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            store.getState();
            fail("another device's key must not decrypt the vault");
        } catch (ApiException e) {
            assertEquals(MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.getErrorCode());
        }
    }
}
