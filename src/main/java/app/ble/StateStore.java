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

    private final KeyStorage keyStorage;
    private final SharedPreferences preferences;
    private final ConnectionListener listener;

    public StateStore(KeyStorage keyStorage, SharedPreferences preferences, ConnectionListener listener) {
        this.keyStorage = keyStorage;
        this.preferences = preferences;
        this.listener = listener;
    }

    @Override
    public byte[] encode(Record record) {
        return keyStorage.decrypt((EncryptedData) record);
    }

    @Override
    public Record decode(byte[] bytes, String clientName) {
        return keyStorage.encrypt(bytes, clientName);
    }

    @Override
    public void beginWrite() {
        preferences.edit().remove(VAULT).commit();
    }

    @Override
    public boolean commitData(byte[][] buffers) {
        EncryptedData record = (EncryptedData) importRecords(buffers, KeyNames.Alias.DEFAULT.name());
        String alias = record.getAlias() == null ? "" : record.getAlias();
        return preferences.edit()
                .putString(VAULT, alias + ":" + Base64.toBase64String(record.getIv()) + ":" + Base64.toBase64String(record.getBytes()))
                .commit();
    }

    @Override
    public LoadResult getState() {
        String stored = preferences.getString(VAULT, null);
        if (stored == null) {
            return new LoadResult(null, null);
        }
        String[] parts = stored.split(":", -1);
        try {
            return new LoadResult(exportRecords(new EncryptedData(Base64.decode(parts[2]), Base64.decode(parts[1]),
                    parts[0].isEmpty() ? null : parts[0])), null);
        } catch (DecoderException | ArrayIndexOutOfBoundsException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
