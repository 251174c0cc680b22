package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.MigrationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data stored by the older schemes is moved to the current one when the SDK starts. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences vault = app.getSharedPreferences("soft-se", Context.MODE_PRIVATE);
    private final SharedPreferences credentials = app.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    private final List<LogEvent> reported = new ArrayList<>();

    private final StatisticsListener listener = recorder(reported);

    /** A listener that keeps the SDK's events it is told of. */
    static StatisticsListener recorder(List<LogEvent> reported) {
        return new StatisticsListener() {
            @Override
            public void onResponse(LogEvent event) {
                reported.add(event);
            }

            @Override
            public void timeEvent(LogEvent.EventType type) {
            }

            @Override
            public void invokeMethod(String type, int code) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onStatus(String message) {
            }
        };
    }

    /** A vault with one key, stored the way the SDK did before Android 6 (the device key). */
    private void legacyVault() throws Exception {
        KeyVaultTest.issueKey(KeyVaultTest.start(app));
        byte[][] banks = new StateStore(new SecureKeyStorage(vault), vault, null).getState().getBlocks();
        new StateStore(new LegacySecureKeyStorage(new DeviceInfo(app)), vault, null).commitData(banks);
        assertFalse(vault.contains(StateStore.VAULT_ALIAS));
    }

    @Test
    public void theLegacyVaultAndCredentialMoveToTheCurrentScheme() throws Exception {
        legacyVault();
        CipherText old = new CbcCipher(new DeviceInfo(app)).encrypt("credential".getBytes(StandardCharsets.US_ASCII), null);
        credentials.edit().putString("credential", old.getData()).putString("credential_iv", old.getIv()).commit();

        MobileKeysImpl keys = new MobileKeysImpl(app, listener);
        assertEquals(Arrays.asList("StatusChecker", "CredentialStore"), reported.get(0).getValues().get("migrated"));
        assertTrue(vault.contains(StateStore.VAULT_ALIAS));
        assertEquals(1, keys.listMobileKeys().size());
        byte[] padded = new CbcCipher(new DeviceInfo(app)).decrypt(new CipherText(credentials.getString("credential", null),
                CipherText.Encoding.DEFAULT, credentials.getString("credential_iv_padded", null), CipherText.Encoding.DEFAULT, null));
        assertEquals(32767, padded.length);
        assertEquals("credential", new String(padded, 0, 10, StandardCharsets.US_ASCII));

        reported.clear();
        new MobileKeysImpl(app, listener); // nothing left to migrate
        assertTrue(reported.isEmpty());
    }

    @Test
    public void aVaultTheDeviceKeyCannotReadFailsTheMigration() throws Exception {
        legacyVault();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            new MobileKeysImpl(app, listener);
            fail("the migration must fail");
        } catch (MigrationException expected) {
        }
        assertEquals("StatusChecker", reported.get(0).getValues().get("failed"));
    }
}
