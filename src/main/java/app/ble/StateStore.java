package app.ble;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Keeps the vault of the software secure element in the app's preferences, encrypted by the key storage:
 * the memory banks the connection hands over on close are stored under one key, and read back when the
 * next connection loads the applet.
 */
public class StateStore implements StorageBackend {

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
    public void beginWrite() {
        preferences.edit().remove(VAULT).commit();
    }

    @Override
    public boolean commitData(byte[][] buffers) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder sizes = new StringBuilder();
        for (byte[] buffer : buffers) {
            bytes.write(buffer, 0, buffer.length);
            sizes.append(sizes.length() == 0 ? "" : ",").append(buffer.length);
        }
        EncryptedData data = keyStorage.encrypt(bytes.toByteArray(), KeyNames.Alias.DEFAULT.name());
        String alias = data.getAlias() == null ? "" : data.getAlias();
        return preferences.edit()
                .putString(VAULT, alias + ":" + Base64.toBase64String(data.getIv()) + ":"
                        + Base64.toBase64String(data.getBytes()) + ":" + sizes)
                .commit();
    }

    @Override
    public LoadResult getState() {
        String stored = preferences.getString(VAULT, null);
        if (stored == null) {
            return new LoadResult(null, null);
        }
        try {
            String[] parts = stored.split(":", -1);
            byte[] plain = keyStorage.decrypt(new EncryptedData(Base64.decode(parts[2]), Base64.decode(parts[1]),
                    parts[0].isEmpty() ? null : parts[0]));
            String[] sizes = parts[3].split(",");
            byte[][] buffers = new byte[sizes.length][];
            int offset = 0;
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = Arrays.copyOfRange(plain, offset, offset + Integer.parseInt(sizes[i]));
                offset += buffers[i].length;
            }
            if (offset != plain.length) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED);
            }
            return new LoadResult(buffers, null);
        } catch (ApiException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
