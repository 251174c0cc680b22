package app.ble;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(buffers.length);
            for (byte[] buffer : buffers) {
                out.writeInt(buffer.length);
                out.write(buffer);
            }
            EncryptedData data = keyStorage.encrypt(bytes.toByteArray(), KeyNames.Alias.DEFAULT.name());
            String alias = data.getAlias() == null ? "" : data.getAlias();
            return preferences.edit()
                    .putString(VAULT, alias + ":" + Base64.toBase64String(data.getIv()) + ":" + Base64.toBase64String(data.getBytes()))
                    .commit();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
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
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            byte[][] buffers = new byte[in.readInt()][];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new byte[in.readInt()];
                in.readFully(buffers[i]);
            }
            return new LoadResult(buffers, null);
        } catch (ApiException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
