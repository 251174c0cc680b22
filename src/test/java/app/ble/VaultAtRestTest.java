package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;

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
        assertFalse(new String(org.bouncycastle.util.encoders.Base64.decode(stored.split(":")[1]), StandardCharsets.ISO_8859_1)
                .contains(new String(Hex.decode(KeyVaultTest.OID), StandardCharsets.ISO_8859_1)));

        // the app restarts: a new start reads the vault back from the preferences
        assertEquals(1, KeyVaultTest.start(app).listMobileKeys().size());
    }

    @Test
    public void anUndecryptableVaultFailsAndIsErasedAsTheTreeDoes() throws Exception {
        KeyVaultTest.issueKey(KeyVaultTest.start(app));
        MobileKeysImpl keys = KeyVaultTest.start(app);
        prefs.edit().putString(StateStore.VAULT, "AAAA:%%%%").commit(); // a corrupt file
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
}
