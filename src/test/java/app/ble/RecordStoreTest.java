package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted record store: byte arrays imported into one record and exported back; its failures. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("soft-se", Context.MODE_PRIVATE);
    private final List<LogEvent> reported = new ArrayList<>();

    private static final byte[][] BANKS = {"bank 0".getBytes(StandardCharsets.US_ASCII), new byte[] {0, 1, 2, (byte) 0xFF}};

    @Before
    public void startWithAListener() throws Exception {
        KeyVaultTest.start(app);
        StatisticsListener listener = MigrationTest.recorder(reported);
        Field field = MobileKeysApi.class.getDeclaredField("mobileKeys");
        field.setAccessible(true);
        field.set(MobileKeysApi.getInstance(), new MobileKeysImpl(app, listener));
    }

    private static void assertDecryptFails(Runnable call) {
        try {
            call.run();
            fail("the record must not decrypt");
        } catch (ApiException e) {
            assertEquals(MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void recordsAreImportedEncryptedAndExportedBack() {
        StateStore store = new StateStore(new SecureKeyStorage(prefs), prefs, null);
        EncryptedData record = (EncryptedData) store.importRecords(BANKS, KeyNames.Alias.DEFAULT.name());
        assertFalse(new String(record.getBytes(), StandardCharsets.ISO_8859_1).contains("bank 0"));
        assertEquals(Arrays.deepToString(BANKS), Arrays.deepToString(store.exportRecords(record)));

        // a record that does not decrypt to the store's form is reported as a decryption failure
        byte[] bytes = record.getBytes().clone();
        bytes[0] ^= 1;
        EncryptedData corrupt = new EncryptedData(bytes, record.getIv(), record.getAlias());
        assertDecryptFails(() -> store.exportRecords(corrupt));
        assertEquals(1, reported.size());
        assertEquals("DECRYPTION_FAILED", reported.get(0).getValues().get("type"));
    }

    @Test
    public void theLegacyStorageUsesTheDeviceKey() {
        StateStore store = new StateStore(new LegacySecureKeyStorage(new DeviceInfo(app)), prefs, null);
        store.commitData(BANKS);
        assertArrayEquals(BANKS[1], store.getState().getBlocks()[1]);

        // the zero key of the connections without a device key never encrypts the vault
        try {
            new LegacySecureKeyStorage(new DefaultKeyDeviceSource()).encrypt(BANKS[0], null);
            fail("the zero key must not be used");
        } catch (SecurityException expected) {
        }

        // another device (another ANDROID_ID) has another key
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertDecryptFails(store::getState);
    }
}
