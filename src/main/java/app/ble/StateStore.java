package app.ble;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/**
 * Keeps the vault of the software secure element in the app's preferences as one record encrypted by
 * the key storage: the memory banks that the connection hands over on close are imported into the record,
 * and exported from it when the next connection loads the applet.
 */
public class StateStore extends BleRecordStore implements StorageBackend {

    static final String VAULT = "vault";
    static final String VAULT_ALIAS = "vault_alias";

    private final KeyStorage keyStorage;
    private final SharedPreferences preferences;
    private final StatisticsListener listener;

    public StateStore(KeyStorage keyStorage, SharedPreferences preferences, StatisticsListener listener) {
        this.keyStorage = keyStorage;
        this.preferences = preferences;
        this.listener = listener;
    }

    @Override
    public byte[] decrypt(Record record) {
        return keyStorage.decrypt((EncryptedData) record);
    }

    @Override
    public Record encrypt(byte[] bytes, String alias) {
        return keyStorage.encrypt(bytes, alias);
    }

    @Override
    public void beginWrite() {
        preferences.edit().remove(VAULT).remove(VAULT_ALIAS).commit();
    }

    @Override
    public boolean commitData(byte[][] buffers) {
        return write(preferences, (EncryptedData) importRecords(buffers, KeyNames.Alias.DEFAULT.name()));
    }

    @Override
    public LoadResult getState() {
        EncryptedData record = read(preferences);
        return record == null ? new LoadResult(null, null) : new LoadResult(exportRecords(record), null);
    }

    /** The stored vault record; the alias of its key is stored only by a storage that names one. */
    static EncryptedData read(SharedPreferences preferences) {
        String stored = preferences.getString(VAULT, null);
        if (stored == null) {
            return null;
        }
        try {
            String[] parts = stored.split(":", -1);
            return new EncryptedData(Base64.decode(parts[1]), Base64.decode(parts[0]), preferences.getString(VAULT_ALIAS, null));
        } catch (DecoderException | ArrayIndexOutOfBoundsException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    static boolean write(SharedPreferences preferences, EncryptedData record) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString(VAULT, Base64.toBase64String(record.getIv()) + ":" + Base64.toBase64String(record.getBytes()));
        if (record.getAlias() == null) {
            editor.remove(VAULT_ALIAS);
        } else {
            editor.putString(VAULT_ALIAS, record.getAlias());
        }
        return editor.commit();
    }
}
