/*
 * Session factory for the case where stored data could not be decrypted. Each channel request
 * first wipes the secure element vault, then returns a channel control that reports a
 * DATA_STORAGE_DECRYPTION_FAILED error to the callback.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class DecryptFailureSessionFactory implements SessionFactory {

    private final MobileKeysCallback callback;
    private final SecureElementManager storage;

    @Override
    public ChannelControl createChannel() {
        this.storage.eraseVault();
        return new CallbackChannelControl(this.callback, new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED));
    }

    public DecryptFailureSessionFactory(MobileKeysCallback mobileKeysCallback, SecureElementManager sEStorage) {
        this.callback = mobileKeysCallback;
        this.storage = sEStorage;
    }
}
